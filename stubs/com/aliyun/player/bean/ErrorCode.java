// Stand-in for the Aliyun player SDK (not served by any registry): why a download failed.
package com.aliyun.player.bean;

public enum ErrorCode {
    ERROR_VID_NOT_FOUND,
    ERROR_DOWNLOAD_FAILED
}
