// Stand-in for the Aliyun player SDK (not served by any registry): a vid with a PlayAuth.
package com.aliyun.player.source;

public class VidAuth {

    private String vid;
    private String region;
    private String playAuth;

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setPlayAuth(String playAuth) {
        this.playAuth = playAuth;
    }
}
