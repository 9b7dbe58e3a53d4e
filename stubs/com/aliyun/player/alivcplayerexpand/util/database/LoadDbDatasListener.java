// Stand-in for the Aliyun download manager (not served by any registry): receives the saved tasks.
package com.aliyun.player.alivcplayerexpand.util.database;

import com.aliyun.player.alivcplayerexpand.util.download.AliyunDownloadMediaInfo;

import java.util.List;

public interface LoadDbDatasListener {

    void onLoadSuccess(List<AliyunDownloadMediaInfo> downloadDatas);
}
