// Stand-in for the Aliyun player SDK (not served by any registry): the downloader's network settings.
package com.aliyun.downloader;

public class DownloaderConfig {

    public int mConnectTimeoutS;
    public long mNetworkTimeoutMs;
    public String mHttpProxy;
    public String mUserAgent;
    public String mReferrer;
}
