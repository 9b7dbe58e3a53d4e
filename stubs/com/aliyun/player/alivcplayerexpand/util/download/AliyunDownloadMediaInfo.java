// Stand-in for the Aliyun download manager (not served by any registry): one quality of a vid, as a
// download task.
package com.aliyun.player.alivcplayerexpand.util.download;

import java.util.Objects;

public class AliyunDownloadMediaInfo {

    public enum Status { Idle, Start, Stop, Complete, Error }

    private final String vid;
    private final String quality;
    private final String format;
    private final long size;
    private String savePath;
    private Status status = Status.Idle;
    private int progress;

    public AliyunDownloadMediaInfo(String vid, String quality, String format, long size) {
        this.vid = vid;
        this.quality = quality;
        this.format = format;
        this.size = size;
    }

    public String getVid() {
        return vid;
    }

    public String getQuality() {
        return quality;
    }

    public String getFormat() {
        return format;
    }

    public long getSize() {
        return size;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * A task is one quality and format of one vid, whatever its state.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AliyunDownloadMediaInfo)) {
            return false;
        }
        AliyunDownloadMediaInfo other = (AliyunDownloadMediaInfo) o;
        return Objects.equals(vid, other.vid) && Objects.equals(quality, other.quality) && Objects.equals(format, other.format);
    }

    @Override
    public int hashCode() {
        return Objects.hash(vid, quality, format);
    }
}
