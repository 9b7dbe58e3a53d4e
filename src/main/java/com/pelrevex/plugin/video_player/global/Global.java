package com.pelrevex.plugin.video_player.global;

import com.aliyun.player.alivcplayerexpand.util.download.AliyunDownloadMediaInfo;

import java.util.List;

/**
 * State shared by the module's calls and the download listener.
 */
public class Global {

    /**
     * The download tasks: the saved ones, loaded by iniSDK and getDownloadList, and the ones added
     * from the quality picker.
     */
    public static List<AliyunDownloadMediaInfo> mDownloadMediaLists;
}
