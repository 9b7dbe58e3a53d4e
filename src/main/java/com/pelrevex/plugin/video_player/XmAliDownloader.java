/*
 * Bridges uni-app JavaScript calls to the Aliyun download manager. iniSDK must run first: it
 * creates the manager once, loads saved tasks from the database into the static
 * Global.mDownloadMediaLists, and registers one event listener. Every other JS method except
 * setDownloadCallback refuses to act before that. downloadVidSts and downloadVidAuth ask the
 * manager to prepare a video. The listener sorts the prepared qualities by size and hands them to
 * onDownloadPrepared, which shows a picker; the user's choice starts a task. Start, pause, stop
 * and delete look tasks up by vid in the shared list, and listener events are forwarded to the JS
 * callback given to setDownloadCallback.
 */
package com.pelrevex.plugin.video_player;

import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.downloader.DownloaderConfig;
import com.aliyun.player.alivcplayerexpand.constants.GlobalPlayerConfig;
import com.aliyun.player.alivcplayerexpand.util.database.DatabaseManager;
import com.aliyun.player.alivcplayerexpand.util.database.LoadDbDatasListener;
import com.aliyun.player.alivcplayerexpand.util.download.AliyunDownloadInfoListener;
import com.aliyun.player.alivcplayerexpand.util.download.AliyunDownloadManager;
import com.aliyun.player.alivcplayerexpand.util.download.AliyunDownloadMediaInfo;
import com.aliyun.player.alivcplayerexpand.view.quality.QualityItem;
import com.aliyun.player.bean.ErrorCode;
import com.aliyun.player.source.VidAuth;
import com.aliyun.player.source.VidSts;
import com.aliyun.svideo.common.base.AlivcListSelectorDialogFragment;
import com.aliyun.svideo.common.utils.FileUtils;
import com.pelrevex.plugin.video_player.global.Global;
import com.pelrevex.plugin.video_player.model.Result;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class XmAliDownloader extends UniModule {

    /**
     * Rebuilt on every successful prepare; only the latest picker is referenced.
     */
    private AlivcListSelectorDialogFragment mAlivcListSelectorDialogFragment;
    /**
     * Null until the first iniSDK call, and set only once after that. Each JS method that needs it
     * checks it first and replies "init first" when it is null.
     */
    private AliyunDownloadManager mAliyunDownloadManager;
    /**
     * Null until setDownloadCallback is called. While it is null, every listener event is dropped.
     * It is invoked with invokeAndKeepAlive so the same JS function can receive many events.
     */
    private UniJSCallback downloadCallback;
    /**
     * Created and registered once per module instance, so repeated iniSDK calls do not register a
     * second listener.
     */
    private MyDownloadInfoListener myDownloadInfoListener;
    /**
     * Set when a prepare request is sent and cleared after the quality picker is built or an error
     * is reported. While it is true, a second prepare request is refused.
     */
    private boolean mIsLoadDownloadInfo = false;

    /**
     * 初始化SDK
     * 对象可以传递以下配置
     * timeOut 网络超时时间（毫秒），最小5000
     * retryCount 连接超时时间（秒），最小0
     * mHttpProxy 代理服务器
     * mUserAgent user-agent客户端用于报告其操作系统和版本
     * mReferrer 跳转自哪个页面
     */
    @UniJSMethod(uiThread = true)
    public void iniSDK(JSONObject options, UniJSCallback callback) {
        // With no callback the whole call is ignored, including the manager setup.
        if (callback == null) {
            return;
        }
        // 下载配置
        DownloaderConfig mDownloaderConfig = new DownloaderConfig();
        // These defaults (connect 3, network timeout 5000 ms) remain only when options is null or
        // empty.
        mDownloaderConfig.mConnectTimeoutS = 3;
        long networkTimeoutMs = 5000;
        mDownloaderConfig.mNetworkTimeoutMs = networkTimeoutMs;
        if (Objects.nonNull(options) && !options.isEmpty()) {
            // getLongValue yields 0 for a missing key, so an absent timeOut becomes 5000. For
            // example, 3000 is raised to 5000 and 8000 is kept.
            long timeOut = options.getLongValue("timeOut");
            if (timeOut < networkTimeoutMs) {
                timeOut = networkTimeoutMs;
            }
            // A missing retryCount reads as 0, and negative values are clamped to 0.
            int retryCount = options.getIntValue("retryCount");
            if (retryCount < 0) {
                retryCount = 0;
            }
            String httpProxy = options.getString("mHttpProxy");
            String userAgent = options.getString("mUserAgent");
            String referrer = options.getString("mReferrer");
            // retryCount is written into the connect timeout. A non-empty options object without
            // retryCount therefore sets 0 here, not the default 3.
            mDownloaderConfig.mConnectTimeoutS = retryCount;
            mDownloaderConfig.mNetworkTimeoutMs = timeOut;
            // Keys that are absent come back from getString as null and are stored as null.
            mDownloaderConfig.mHttpProxy = httpProxy;
            mDownloaderConfig.mUserAgent = userAgent;
            mDownloaderConfig.mReferrer = referrer;
        }
        // Runs only on the first call; later calls reuse the manager and only replace its config
        // below. The shared list is replaced with an empty ArrayList before the database load, so
        // the load has a list to append to, and the database is created before that load is
        // requested.
        if (Objects.isNull(mAliyunDownloadManager)) {
            // 获取单例对象
            mAliyunDownloadManager = AliyunDownloadManager.getInstance(mUniSDKInstance.getContext().getApplicationContext());
            Global.mDownloadMediaLists = new ArrayList<>();
            DatabaseManager.getInstance().createDataBase(mUniSDKInstance.getContext().getApplicationContext());
            // Downloads go under the app directory from FileUtils, joined with
            // GlobalPlayerConfig.DOWNLOAD_DIR_PATH.
            mAliyunDownloadManager.setDownloadDir(FileUtils.getDir(mUniSDKInstance.getContext().getApplicationContext()) + GlobalPlayerConfig.DOWNLOAD_DIR_PATH);
            mAliyunDownloadManager.findDatasByDb(new LoadDbDatasListener() {
                @Override
                public void onLoadSuccess(List<AliyunDownloadMediaInfo> downloadDatas) {
                    // Appends rather than replaces. Nothing in iniSDK waits for this callback
                    // before replying success.
                    Global.mDownloadMediaLists.addAll(downloadDatas);
                }
            });
        }
        // Applied on every call, so a later iniSDK call changes the timeouts and proxy settings of
        // the existing manager.
        mAliyunDownloadManager.setDownloaderConfig(mDownloaderConfig);
        if (Objects.isNull(myDownloadInfoListener)) {
            myDownloadInfoListener = new MyDownloadInfoListener(this);
            mAliyunDownloadManager.addDownloadInfoListener(myDownloadInfoListener);
        }
        callback.invoke(new Result<>(true, "初始化成功"));
    }

    /**
     * 获取列表
     */
    @UniJSMethod(uiThread = true)
    public void getDownloadList(UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (Objects.isNull(mAliyunDownloadManager)) {
            callback.invoke(new Result<>(false, "请先完成初始化"));
            return;
        }
        // Reloads every task from the database instead of trusting the in-memory list. The result
        // both refreshes the shared list and is returned to JS.
        mAliyunDownloadManager.findDatasByDb(new LoadDbDatasListener() {
            @Override
            public void onLoadSuccess(List<AliyunDownloadMediaInfo> downloadDatas) {
                if (Global.mDownloadMediaLists == null) {
                    // Only reached if the list was never created; the loaded list itself then
                    // becomes the shared list.
                    Global.mDownloadMediaLists = downloadDatas;
                } else {
                    // Clears and refills the same list object rather than replacing it, so code
                    // holding this list sees the new contents.
                    Global.mDownloadMediaLists.clear();
                    Global.mDownloadMediaLists.addAll(downloadDatas);
                }
                callback.invoke(new Result<>(true, "获取列表成功", downloadDatas));
            }
        });
    }

    /**
     * 下载
     */
    @UniJSMethod(uiThread = true)
    public void downloadVidSts(JSONObject options, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (Objects.isNull(mAliyunDownloadManager)) {
            callback.invoke(new Result<>(false, "请先完成初始化"));
            return;
        }
        // A null or empty options object is rejected before the busy flag is checked or set.
        if (Objects.isNull(options) || options.isEmpty()) {
            callback.invoke(new Result<>(false, "下载参数不能为空"));
            return;
        }
        // Only one prepare can run at a time. onDownloadPrepared or onError clears the flag.
        if (mIsLoadDownloadInfo) {
            callback.invoke(new Result<>(false, "当前正在准备下载其他资源，请稍后"));
            return;
        }
        // Only mVid is required. The credential and region keys are passed on as null when absent.
        String mVid = options.getString("mVid");
        if (TextUtils.isEmpty(mVid)) {
            callback.invoke(new Result<>(false, "mVid地址不能为空"));
            return;
        }
        // The flag is raised only after every check has passed, so a rejected request never blocks
        // later ones.
        mIsLoadDownloadInfo = true;
        String mAccessKeyId = options.getString("mAccessKeyId");
        String mAccessKeySecret = options.getString("mAccessKeySecret");
        String mSecurityToken = options.getString("mSecurityToken");
        String mRegion = options.getString("mRegion");
        VidSts mVidSts = new VidSts();
        mVidSts.setVid(mVid);
        mVidSts.setRegion(mRegion);
        mVidSts.setAccessKeyId(mAccessKeyId);
        mVidSts.setSecurityToken(mSecurityToken);
        mVidSts.setAccessKeySecret(mAccessKeySecret);
        //设置下载vidsts参数，根据不同清晰度开始准备下载
        /**
         * 1 设置下载VidSts参数
         */
        mAliyunDownloadManager.setmVidSts(mVidSts);
        /**
         * 2 准备下载
         */
        mAliyunDownloadManager.prepareDownload(mVidSts);
        // Success here only means the prepare request was issued. The outcome arrives later,
        // either as onPrepared, which shows the quality picker, or as an onError event.
        callback.invoke(new Result<>(true, "执行下载成功"));
    }

    /**
     * 下载
     */
    @UniJSMethod(uiThread = true)
    public void downloadVidAuth(JSONObject options, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (Objects.isNull(mAliyunDownloadManager)) {
            callback.invoke(new Result<>(false, "请先完成初始化"));
            return;
        }
        if (Objects.isNull(options) || options.isEmpty()) {
            callback.invoke(new Result<>(false, "下载参数不能为空"));
            return;
        }
        // Shares the same busy flag as downloadVidSts, so an STS prepare and a play-auth prepare
        // cannot overlap.
        if (mIsLoadDownloadInfo) {
            callback.invoke(new Result<>(false, "当前正在准备下载其他资源，请稍后"));
            return;
        }
        String mVid = options.getString("mVid");
        if (TextUtils.isEmpty(mVid)) {
            callback.invoke(new Result<>(false, "mVid地址不能为空"));
            return;
        }
        // From here on, mPlayAuth and mRegion are not validated; missing keys become null.
        mIsLoadDownloadInfo = true;
        String mPlayAuth = options.getString("mPlayAuth");
        String mRegion = options.getString("mRegion");
        VidAuth mVidAuth = new VidAuth();
        mVidAuth.setVid(mVid);
        mVidAuth.setRegion(mRegion);
        mVidAuth.setPlayAuth(mPlayAuth);
        //设置下载VidAuth参数，根据不同清晰度开始准备下载
        mAliyunDownloadManager.prepareDownload(mVidAuth);
        // As with the STS path, this reply is sent before the prepare result is known.
        callback.invoke(new Result<>(true, "执行下载成功"));
    }

    /**
     * 开始任务
     */
    @UniJSMethod(uiThread = true)
    public void startDownload(String vid, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (Objects.isNull(mAliyunDownloadManager)) {
            callback.invoke(new Result<>(false, "请先完成初始化"));
            return;
        }
        if (TextUtils.isEmpty(vid)) {
            callback.invoke(new Result<>(false, "vid不能为空"));
            return;
        }
        // Linear search by vid; the first match wins. If several entries share a vid, for example
        // one per quality, only the earliest in the list is started. The shared list exists once
        // iniSDK has run, which the manager check above implies.
        for (int i = 0; i < Global.mDownloadMediaLists.size(); i++) {
            if (vid.equals(Global.mDownloadMediaLists.get(i).getVid())) {
                // Completed tasks are refused instead of being restarted.
                if (Global.mDownloadMediaLists.get(i).getStatus() == AliyunDownloadMediaInfo.Status.Complete) {
                    callback.invoke(new Result<>(false, "任务已完成"));
                } else {
                    mAliyunDownloadManager.startDownload(Global.mDownloadMediaLists.get(i));
                    callback.invoke(new Result<>(true, "开始任务成功"));
                }
                return;
            }
        }
        // Reached only when no entry has this vid.
        callback.invoke(new Result<>(false, "未找到匹配的选项"));
    }

    /**
     * 暂停任务
     */
    @UniJSMethod(uiThread = true)
    public void pauseDownload(String vid, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (Objects.isNull(mAliyunDownloadManager)) {
            callback.invoke(new Result<>(false, "请先完成初始化"));
            return;
        }
        if (TextUtils.isEmpty(vid)) {
            callback.invoke(new Result<>(false, "vid不能为空"));
            return;
        }
        // Same lookup rule as startDownload: first entry with the vid, and completed tasks are
        // refused.
        for (int i = 0; i < Global.mDownloadMediaLists.size(); i++) {
            if (vid.equals(Global.mDownloadMediaLists.get(i).getVid())) {
                if (Global.mDownloadMediaLists.get(i).getStatus() == AliyunDownloadMediaInfo.Status.Complete) {
                    callback.invoke(new Result<>(false, "任务已完成"));
                } else {
                    mAliyunDownloadManager.pauseDownload(Global.mDownloadMediaLists.get(i));
                    callback.invoke(new Result<>(true, "暂停任务成功"));
                }
                return;
            }
        }
        callback.invoke(new Result<>(false, "未找到匹配的选项"));
    }

    /**
     * 停止任务
     */
    @UniJSMethod(uiThread = true)
    public void stopDownload(String vid, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (Objects.isNull(mAliyunDownloadManager)) {
            callback.invoke(new Result<>(false, "请先完成初始化"));
            return;
        }
        if (TextUtils.isEmpty(vid)) {
            callback.invoke(new Result<>(false, "vid不能为空"));
            return;
        }
        // Same lookup rule again; a stop on a completed task is refused instead of passed to the
        // manager.
        for (int i = 0; i < Global.mDownloadMediaLists.size(); i++) {
            if (vid.equals(Global.mDownloadMediaLists.get(i).getVid())) {
                if (Global.mDownloadMediaLists.get(i).getStatus() == AliyunDownloadMediaInfo.Status.Complete) {
                    callback.invoke(new Result<>(false, "任务已完成"));
                } else {
                    mAliyunDownloadManager.stopDownload(Global.mDownloadMediaLists.get(i));
                    callback.invoke(new Result<>(true, "停止任务成功"));
                }
                return;
            }
        }
        callback.invoke(new Result<>(false, "未找到匹配的选项"));
    }

    /**
     * 删除
     */
    @UniJSMethod(uiThread = true)
    public void deleteItem(String vid, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (Objects.isNull(mAliyunDownloadManager)) {
            callback.invoke(new Result<>(false, "请先完成初始化"));
            return;
        }
        if (TextUtils.isEmpty(vid)) {
            callback.invoke(new Result<>(false, "vid不能为空"));
            return;
        }
        boolean isDo = false;
        // Unlike start, pause and stop, completed tasks can be deleted. The loop does not remove
        // the entry from the shared list; that happens in the listener's onDelete.
        for (int i = 0; i < Global.mDownloadMediaLists.size(); i++) {
            if (vid.equals(Global.mDownloadMediaLists.get(i).getVid())) {
                mAliyunDownloadManager.deleteFile(Global.mDownloadMediaLists.get(i));
                isDo = true;
                callback.invoke(new Result<>(true, "删除成功"));
                break;
            }
        }
        // isDo records whether a match already got a reply, so exactly one reply is sent.
        if (!isDo) {
            callback.invoke(new Result<>(false, "未找到匹配的选项"));
        }
    }

    /**
     * Replaces any earlier callback. Passing null stops event forwarding. It needs no prior iniSDK
     * call.
     */
    @UniJSMethod(uiThread = true)
    public void setDownloadCallback(UniJSCallback callback) {
        this.downloadCallback = callback;
    }

    /**
     * infos arrives sorted by ascending size from onPrepared, so the picker lists quality names in
     * that order. Requires the module context to be a FragmentActivity, because of the cast below.
     */
    private void onDownloadPrepared(List<AliyunDownloadMediaInfo> infos) {
        List<String> lists = new ArrayList<>();
        for (AliyunDownloadMediaInfo info : infos) {
            lists.add(QualityItem.getItem(mUniSDKInstance.getContext(), info.getQuality(), false).getName());
        }
        mAlivcListSelectorDialogFragment = new AlivcListSelectorDialogFragment.Builder(((FragmentActivity) mUniSDKInstance.getContext()).getSupportFragmentManager())
                .setGravity(Gravity.BOTTOM)
                .setCancelableOutside(true)
                .setItemColor(ContextCompat.getColor(mUniSDKInstance.getContext(), R.color.alivc_common_font_red_wine))
                .setUnItemColor(ContextCompat.getColor(mUniSDKInstance.getContext(), R.color.alivc_common_font_black))
                .setNewData(lists)
                .setDialogAnimationRes(R.style.Dialog_Animation)
                .setOnListItemSelectedListener(new AlivcListSelectorDialogFragment.OnListItemSelectedListener() {
                    @Override
                    public void onClick(String itemName) {
                        // The chosen name is mapped back to the first prepared info whose quality
                        // name matches it.
                        for (final AliyunDownloadMediaInfo info : infos) {
                            if (QualityItem.getItem(mUniSDKInstance.getContext(), info.getQuality(), false).getName().equals(itemName)) {
                                // If an equal entry is already tracked, its stored save path
                                // decides whether the download is repeated.
                                if (Global.mDownloadMediaLists.contains(info)) {
                                    int indexOf = Global.mDownloadMediaLists.indexOf(info);
                                    String savePath = Global.mDownloadMediaLists.get(indexOf).getSavePath();
                                    // A null or empty save path is turned into an empty string so
                                    // the File can be built.
                                    if (TextUtils.isEmpty(savePath)) {
                                        savePath = "";
                                    }
                                    // 判断文件是否存在
                                    File file = new File(savePath);
                                    // An existing file only shows a "repeat add" toast and starts
                                    // nothing.
                                    if (file.exists()) {
                                        Toast.makeText(mUniSDKInstance.getContext(), mUniSDKInstance.getContext().getString(R.string.alivc_player_download_repeat_add), Toast.LENGTH_SHORT).show();
                                    } else {
                                        mAliyunDownloadManager.startDownload(info);
                                    }
                                } else {
                                    // New tasks are started and inserted at index 0, so the newest
                                    // task comes first. The second contains check makes sure the
                                    // entry is not added twice even if startDownload already
                                    // placed it in the list.
                                    mAliyunDownloadManager.startDownload(info);
                                    if (!Global.mDownloadMediaLists.contains(info)) {
                                        Global.mDownloadMediaLists.add(0, info);
                                    }
                                }
                                break;
                            }
                        }
                    }
                })
                .create();
        mAlivcListSelectorDialogFragment.show();
        if (mAlivcListSelectorDialogFragment != null) {
            // Preselects the entry whose name equals the name QualityItem gives for an empty
            // quality string.
            mAlivcListSelectorDialogFragment.setPosition(QualityItem.getItem(mUniSDKInstance.getContext(), "", false).getName());
        }
        // The busy flag is cleared once the picker is shown, not when the user picks. A new
        // prepare can therefore start while this picker is still open.
        mIsLoadDownloadInfo = false;
    }

    /**
     * Holds the module only through a WeakReference, so the manager's registration does not keep
     * the module reachable. Each event first checks the module is still there and quietly does
     * nothing once it is gone.
     */
    private static class MyDownloadInfoListener implements AliyunDownloadInfoListener {

        private WeakReference<XmAliDownloader> weakReference;

        public MyDownloadInfoListener(XmAliDownloader module) {
            weakReference = new WeakReference<>(module);
        }

        /**
         * Sorts the manager's list in place by ascending size before showing it. For example,
         * sizes 30, 10 and 20 become 10, 20, 30. Collections.sort is stable, so equal sizes keep
         * their original order.
         */
        @Override
        public void onPrepared(List<AliyunDownloadMediaInfo> list) {
            XmAliDownloader module = weakReference.get();
            if (Objects.nonNull(module)) {
                //集合排序
                Collections.sort(list, new Comparator<AliyunDownloadMediaInfo>() {
                    @Override
                    public int compare(AliyunDownloadMediaInfo o1, AliyunDownloadMediaInfo o2) {
                        if (o1.getSize() > o2.getSize()) {
                            return 1;
                        }
                        if (o1.getSize() < o2.getSize()) {
                            return -1;
                        }
                        return 0;
                    }
                });
                module.onDownloadPrepared(list);
            }
        }

        /**
         * Event forwarding pattern used below: Result(true, event name, payload) sent through
         * invokeAndKeepAlive, or dropped when no callback is set.
         */
        @Override
        public void onAdd(AliyunDownloadMediaInfo aliyunDownloadMediaInfo) {
            XmAliDownloader module = weakReference.get();
            if (Objects.nonNull(module)) {
                if (Objects.nonNull(module.downloadCallback)) {
                    module.downloadCallback.invokeAndKeepAlive(new Result<>(true, "onAdd", aliyunDownloadMediaInfo));
                }
            }
        }

        @Override
        public void onStart(AliyunDownloadMediaInfo aliyunDownloadMediaInfo) {
            XmAliDownloader module = weakReference.get();
            if (Objects.nonNull(module)) {
                if (Objects.nonNull(module.downloadCallback)) {
                    module.downloadCallback.invokeAndKeepAlive(new Result<>(true, "onStart", aliyunDownloadMediaInfo));
                }
            }
        }

        /**
         * The payload wraps the task and its percent as {info, percent}.
         */
        @Override
        public void onProgress(AliyunDownloadMediaInfo aliyunDownloadMediaInfo, int percent) {
            XmAliDownloader module = weakReference.get();
            if (Objects.nonNull(module)) {
                if (Objects.nonNull(module.downloadCallback)) {
                    JSONObject result = new JSONObject();
                    result.put("info", aliyunDownloadMediaInfo);
                    result.put("percent", percent);
                    module.downloadCallback.invokeAndKeepAlive(new Result<>(true, "onProgress", result));
                }
            }
        }

        @Override
        public void onStop(AliyunDownloadMediaInfo aliyunDownloadMediaInfo) {
            XmAliDownloader module = weakReference.get();
            if (Objects.nonNull(module)) {
                if (Objects.nonNull(module.downloadCallback)) {
                    module.downloadCallback.invokeAndKeepAlive(new Result<>(true, "onStop", aliyunDownloadMediaInfo));
                }
            }
        }

        /**
         * Carries the finished task itself as payload; the shared list is not touched here.
         */
        @Override
        public void onCompletion(AliyunDownloadMediaInfo aliyunDownloadMediaInfo) {
            XmAliDownloader module = weakReference.get();
            if (Objects.nonNull(module)) {
                if (Objects.nonNull(module.downloadCallback)) {
                    module.downloadCallback.invokeAndKeepAlive(new Result<>(true, "onCompletion", aliyunDownloadMediaInfo));
                }
            }
        }

        /**
         * The Result still reports true for errors. JS must tell failures apart by the "onError"
         * message, and the payload carries info, code, msg and requestId.
         */
        @Override
        public void onError(AliyunDownloadMediaInfo aliyunDownloadMediaInfo, ErrorCode errorCode, String msg, String requestId) {
            XmAliDownloader module = weakReference.get();
            if (Objects.nonNull(module)) {
                // A failed prepare never reaches onDownloadPrepared, so the busy flag is cleared here.
                module.mIsLoadDownloadInfo = false;
                if (Objects.nonNull(module.downloadCallback)) {
                    JSONObject result = new JSONObject();
                    result.put("info", aliyunDownloadMediaInfo);
                    result.put("code", errorCode);
                    result.put("msg", msg);
                    result.put("requestId", requestId);
                    module.downloadCallback.invokeAndKeepAlive(new Result<>(true, "onError", result));
                }
            }
        }

        /**
         * Same forwarding as the other task events; no list or flag state changes here.
         */
        @Override
        public void onWait(AliyunDownloadMediaInfo aliyunDownloadMediaInfo) {
            XmAliDownloader module = weakReference.get();
            if (Objects.nonNull(module)) {
                if (Objects.nonNull(module.downloadCallback)) {
                    module.downloadCallback.invokeAndKeepAlive(new Result<>(true, "onWait", aliyunDownloadMediaInfo));
                }
            }
        }

        /**
         * The shared list is pruned before the module check, so the removal happens even when the
         * module is gone or no callback is set. Removal matches by equals on the media info.
         */
        @Override
        public void onDelete(AliyunDownloadMediaInfo downloadMediaInfo) {
            if (downloadMediaInfo != null && Global.mDownloadMediaLists.size() > 0) {
                Global.mDownloadMediaLists.remove(downloadMediaInfo);
            }

            XmAliDownloader module = weakReference.get();
            if (Objects.nonNull(module)) {
                if (Objects.nonNull(module.downloadCallback)) {
                    module.downloadCallback.invokeAndKeepAlive(new Result<>(true, "onDelete", downloadMediaInfo));
                }
            }
        }

        /**
         * Empties the shared list regardless of module state; the forwarded event carries no
         * payload.
         */
        @Override
        public void onDeleteAll() {
            if (Global.mDownloadMediaLists.size() > 0) {
                Global.mDownloadMediaLists.clear();
            }

            XmAliDownloader module = weakReference.get();
            if (Objects.nonNull(module)) {
                if (Objects.nonNull(module.downloadCallback)) {
                    module.downloadCallback.invokeAndKeepAlive(new Result<>(true, "onDeleteAll"));
                }
            }
        }

        /**
         * Separate from onProgress. It forwards the task alone, without a percent value.
         */
        @Override
        public void onFileProgress(AliyunDownloadMediaInfo downloadMediaInfo) {
            XmAliDownloader module = weakReference.get();
            if (Objects.nonNull(module)) {
                if (Objects.nonNull(module.downloadCallback)) {
                    module.downloadCallback.invokeAndKeepAlive(new Result<>(true, "onFileProgress", downloadMediaInfo));
                }
            }
        }
    }

}
