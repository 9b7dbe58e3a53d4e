// Stand-in for the Aliyun download manager (not served by any registry). The video service is a
// folder on this machine: the system property aliyun.vod.dir, else "vod" under the app's files
// folder. A vid is a sub-folder of it, and each file in that is one quality, named
// <QUALITY>.<format>. A download copies that file in chunks, one message on the main Looper each.
package com.aliyun.player.alivcplayerexpand.util.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.aliyun.downloader.DownloaderConfig;
import com.aliyun.player.alivcplayerexpand.util.database.DatabaseManager;
import com.aliyun.player.alivcplayerexpand.util.database.LoadDbDatasListener;
import com.aliyun.player.bean.ErrorCode;
import com.aliyun.player.source.VidAuth;
import com.aliyun.player.source.VidSts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public class AliyunDownloadManager {

    private static final int CHUNK_SIZE = 64 * 1024;
    private static AliyunDownloadManager sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<AliyunDownloadInfoListener> mListeners = new ArrayList<>();
    /**
     * The transfers under way, found by an info equal to theirs.
     */
    private final Map<AliyunDownloadMediaInfo, Transfer> mTransfers = new HashMap<>();
    private String mDownloadDir;
    private DownloaderConfig mDownloaderConfig;
    private VidSts mVidSts;

    private AliyunDownloadManager(Context context) {
        mContext = context;
    }

    public static synchronized AliyunDownloadManager getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context) {
            sInstance = new AliyunDownloadManager(context);
        }
        return sInstance;
    }

    public void setDownloadDir(String downloadDir) {
        mDownloadDir = downloadDir;
    }

    /**
     * This stub only stores the config and never reads it, unlike the SDK manager, which applies
     * it to its downloaders.
     */
    public void setDownloaderConfig(DownloaderConfig downloaderConfig) {
        mDownloaderConfig = downloaderConfig;
    }

    public void setmVidSts(VidSts vidSts) {
        mVidSts = vidSts;
    }

    public void addDownloadInfoListener(AliyunDownloadInfoListener listener) {
        mListeners.add(listener);
    }

    public void findDatasByDb(LoadDbDatasListener listener) {
        mHandler.post(() -> listener.onLoadSuccess(DatabaseManager.getInstance().load()));
    }

    /**
     * Only the vid is read, so this stub ignores the STS credentials, whereas the SDK uses them to
     * ask the VOD service for the vid's qualities.
     */
    public void prepareDownload(VidSts vidSts) {
        prepare(vidSts.getVid());
    }

    /**
     * This stub ignores the play auth as well, whereas the SDK sends it to the VOD service.
     */
    public void prepareDownload(VidAuth vidAuth) {
        prepare(vidAuth.getVid());
    }

    private void prepare(String vid) {
        File[] files = vidFolder(vid).listFiles();
        if (files == null) {
            AliyunDownloadMediaInfo info = new AliyunDownloadMediaInfo(vid, "", "", 0);
            send(listener -> listener.onError(info, ErrorCode.ERROR_VID_NOT_FOUND, "no video with vid " + vid,
                    UUID.randomUUID().toString()));
            return;
        }
        List<AliyunDownloadMediaInfo> infos = new ArrayList<>();
        for (File file : files) {
            String[] name = file.getName().split("\\.", 2);
            infos.add(new AliyunDownloadMediaInfo(vid, name[0], name.length > 1 ? name[1] : "", file.length()));
        }
        send(listener -> listener.onPrepared(infos));
    }

    /**
     * Starts or resumes the task; one not saved yet is saved and added first.
     */
    public void startDownload(AliyunDownloadMediaInfo info) {
        if (mTransfers.containsKey(info)) {
            return;
        }
        boolean saved = DatabaseManager.getInstance().load().contains(info);
        new File(mDownloadDir).mkdirs();
        info.setSavePath(new File(mDownloadDir, info.getVid() + "_" + info.getQuality() + "." + info.getFormat()).getPath());
        saveStatus(info, AliyunDownloadMediaInfo.Status.Start);
        if (!saved) {
            send(listener -> listener.onAdd(info));
        }
        send(listener -> listener.onStart(info));
        Transfer transfer = new Transfer(info);
        mTransfers.put(info, transfer);
        mHandler.post(transfer);
    }

    public void pauseDownload(AliyunDownloadMediaInfo info) {
        Transfer transfer = end(info);
        if (transfer != null) {
            saveStatus(transfer.info, AliyunDownloadMediaInfo.Status.Stop);
            send(listener -> listener.onStop(transfer.info));
        }
    }

    public void stopDownload(AliyunDownloadMediaInfo info) {
        pauseDownload(info);
    }

    public void deleteFile(AliyunDownloadMediaInfo info) {
        end(info);
        if (info.getSavePath() != null) {
            new File(info.getSavePath()).delete();
        }
        DatabaseManager.getInstance().delete(info);
        send(listener -> listener.onDelete(info));
    }

    private File vidFolder(String vid) {
        String root = System.getProperty("aliyun.vod.dir", new File(mContext.getFilesDir(), "vod").getPath());
        return new File(root, vid);
    }

    private Transfer end(AliyunDownloadMediaInfo info) {
        Transfer transfer = mTransfers.remove(info);
        if (transfer != null) {
            mHandler.removeCallbacks(transfer);
        }
        return transfer;
    }

    private void saveStatus(AliyunDownloadMediaInfo info, AliyunDownloadMediaInfo.Status status) {
        info.setStatus(status);
        DatabaseManager.getInstance().save(info);
    }

    /**
     * Every event goes to every listener, in order, on the main thread.
     */
    private void send(Consumer<AliyunDownloadInfoListener> event) {
        mHandler.post(() -> {
            for (AliyunDownloadInfoListener listener : new ArrayList<>(mListeners)) {
                event.accept(listener);
            }
        });
    }

    /**
     * Copies one chunk each run, after the bytes already copied, and posts itself again until the
     * source has no more.
     */
    private class Transfer implements Runnable {

        private final AliyunDownloadMediaInfo info;

        Transfer(AliyunDownloadMediaInfo info) {
            this.info = info;
        }

        @Override
        public void run() {
            File source = new File(vidFolder(info.getVid()), info.getQuality() + "." + info.getFormat());
            File target = new File(info.getSavePath());
            long copied = target.length();
            int read;
            try (RandomAccessFile in = new RandomAccessFile(source, "r");
                 FileOutputStream out = new FileOutputStream(target, true)) {
                byte[] buffer = new byte[CHUNK_SIZE];
                in.seek(copied);
                read = in.read(buffer);
                if (read > 0) {
                    out.write(buffer, 0, read);
                    copied += read;
                }
            } catch (IOException e) {
                end(info);
                saveStatus(info, AliyunDownloadMediaInfo.Status.Error);
                send(listener -> listener.onError(info, ErrorCode.ERROR_DOWNLOAD_FAILED, e.getMessage(),
                        UUID.randomUUID().toString()));
                return;
            }
            int percent = (int) (info.getSize() == 0 ? 100 : copied * 100 / info.getSize());
            info.setProgress(percent);
            send(listener -> listener.onProgress(info, percent));
            if (read > 0 && copied < info.getSize()) {
                mHandler.post(this);
            } else {
                end(info);
                saveStatus(info, AliyunDownloadMediaInfo.Status.Complete);
                send(listener -> listener.onCompletion(info));
            }
        }
    }
}
