// Stand-in for the Aliyun download manager (not served by any registry): its settings.
package com.aliyun.player.alivcplayerexpand.constants;

public class GlobalPlayerConfig {

    /**
     * The download folder, under the app's storage folder.
     */
    public static final String DOWNLOAD_DIR_PATH = "/download";
}
