/*
 * Tests the uni-app download module end to end under Robolectric, against the stub download
 * manager, which serves each vid from a folder under the app's files folder. setUp writes two
 * qualities of vid v1 there and initialises one module instance; the helpers then make calls, tap
 * the quality picker's rows and run the Looper. Replies to calls and download events go to two
 * separate lists, so each test can check a call's reply apart from the events that follow it. The
 * stub posts every event and every chunk to the main Looper, so a test runs it with idle or
 * copyOneChunk before it checks events, files or the picker.
 */
package com.pelrevex.plugin.video_player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.player.alivcplayerexpand.util.download.AliyunDownloadMediaInfo;
import com.aliyun.player.bean.ErrorCode;
import com.pelrevex.plugin.video_player.global.Global;
import com.pelrevex.plugin.video_player.model.Result;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class XmAliDownloaderTest {

    /**
     * Holds the direct reply to each module call, in order; lastAnswer reads the newest one.
     */
    private final List<Result<?>> answers = new ArrayList<>();
    /**
     * Holds the events the download listener forwards to the page; some tests clear it to look
     * only at what follows.
     */
    private final List<Result<?>> events = new ArrayList<>();
    /**
     * Each reply is cast to Result, so a reply of any other type fails the test with a
     * ClassCastException.
     */
    private final UniJSCallback answer = data -> answers.add((Result<?>) data);
    /** The page's event callback as the uni-app runtime holds it: dropped after a plain invoke. */
    private final UniJSCallback pageEvents = new UniJSCallback() {
        // Set by the first plain invoke, after which every call is ignored, so a run of several
        // events only reaches events if each is sent with invokeAndKeepAlive.
        private boolean released;

        @Override
        public void invoke(Object data) {
            invokeAndKeepAlive(data);
            released = true;
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            if (!released) {
                events.add((Result<?>) data);
            }
        }
    };
    /**
     * 1000 bytes fit in one 64 KiB chunk of the stub's transfer, so LD completes with a single
     * onProgress.
     */
    private final byte[] ld = new byte[1000];
    /**
     * 200000 bytes take four chunks (three of 65536 and one of 3392), which leaves room to pause
     * and stop HD between chunks.
     */
    private final byte[] hd = new byte[200_000];
    private FragmentActivity activity;
    private XmAliDownloader module;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // This is the stub's default video folder when the aliyun.vod.dir property is not set: one
        // sub-folder per vid and one file per quality.
        File vid = new File(activity.getFilesDir(), "vod/v1");
        vid.mkdirs();
        // Fixed seeds give the same bytes on every run, and the two different seeds keep the LD
        // and HD content apart.
        new Random(1).nextBytes(ld);
        new Random(2).nextBytes(hd);
        Files.write(new File(vid, "LD.mp4").toPath(), ld);
        Files.write(new File(vid, "HD.mp4").toPath(), hd);
        module = host();
        // Every test starts from an initialised module, and the first test checks the reply to
        // this call.
        module.iniSDK(new JSONObject(), answer);
        idle();
    }

    /**
     * Builds a new module on the same activity, standing for another page instance; the refusal
     * test shows that it starts uninitialised.
     */
    private XmAliDownloader host() {
        XmAliDownloader downloader = new XmAliDownloader();
        downloader.mUniSDKInstance = new UniSDKInstance(activity);
        downloader.setDownloadCallback(pageEvents);
        return downloader;
    }

    private static void idle() {
        // Runs every task queued on the main Looper, including the tasks those tasks post, until
        // none is left.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastAnswer() {
        // Throws if no call has replied yet.
        return answers.get(answers.size() - 1).getMsg();
    }

    private List<String> eventNames() {
        return events.stream().map(Result::getMsg).collect(Collectors.toList());
    }

    private static JSONObject vid(String vid) {
        JSONObject options = new JSONObject();
        options.put("mVid", vid);
        return options;
    }

    private ViewGroup picker() {
        // Lets the dialog's pending transaction run so that its view exists; the lookup throws
        // NullPointerException if no picker was shown.
        idle();
        return (ViewGroup) activity.getSupportFragmentManager().findFragmentByTag("AlivcListSelectorDialogFragment").getView();
    }

    /** Prepares v1 and taps the picker's row: 0 for LD, 1 for HD. */
    private void choose(int row) {
        module.downloadVidSts(vid("v1"), answer);
        // The click reports the row and dismisses the dialog, but the download is only queued and
        // needs idle or copyOneChunk to run.
        picker().getChildAt(row).performClick();
    }

    private byte[] downloaded() throws Exception {
        // Reads the first task in the shared list, which after one choice is the chosen quality.
        return Files.readAllBytes(new File(Global.mDownloadMediaLists.get(0).getSavePath()).toPath());
    }

    /** Runs the main Looper until the transfer has copied its next chunk. */
    private void copyOneChunk() {
        // The list is cleared first, so an onProgress from an earlier chunk does not end the loop
        // at once.
        events.clear();
        // The stub posts onProgress after writing a chunk and before the next chunk runs, so
        // stopping here leaves exactly one more chunk on disk; for HD, the first call leaves 65536
        // bytes. The idle check ends the loop if the transfer has already finished.
        while (!eventNames().contains("onProgress") && !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @Test
    public void iniSDKLoadsTheTasksThatAnEarlierInstanceSaved() {
        assertEquals("初始化成功", lastAnswer());
        choose(0);
        idle();
        // LD has finished and been saved, so a second instance given null options must load it
        // back from the saved table.
        host().iniSDK(null, answer);
        idle();
        assertEquals("初始化成功", lastAnswer());
        AliyunDownloadMediaInfo saved = Global.mDownloadMediaLists.get(0);
        // The three values are compared as one list, so a failure shows all of them.
        assertEquals(Arrays.asList("v1", "LD", AliyunDownloadMediaInfo.Status.Complete),
                Arrays.asList(saved.getVid(), saved.getQuality(), saved.getStatus()));
    }

    @Test
    public void callsBeforeIniSDKAreRefusedAndGetDownloadListAnswersTheSavedTasks() {
        // This module is refused even though the one from setUp was initialised, so the
        // initialised state belongs to each instance.
        XmAliDownloader fresh = host();
        fresh.getDownloadList(answer);
        assertEquals("请先完成初始化", lastAnswer());
        for (BiConsumer<JSONObject, UniJSCallback> call : Arrays.<BiConsumer<JSONObject, UniJSCallback>>asList(
                fresh::downloadVidSts, fresh::downloadVidAuth)) {
            call.accept(vid("v1"), answer);
            assertEquals("请先完成初始化", lastAnswer());
        }
        for (BiConsumer<String, UniJSCallback> call : Arrays.<BiConsumer<String, UniJSCallback>>asList(
                fresh::startDownload, fresh::pauseDownload, fresh::stopDownload, fresh::deleteItem)) {
            call.accept("v1", answer);
            assertEquals("请先完成初始化", lastAnswer());
        }
        // The initialised module then downloads LD, so getDownloadList has a saved task to answer
        // with.
        choose(0);
        idle();
        module.getDownloadList(answer);
        idle();
        assertEquals("获取列表成功", lastAnswer());
        // The task list arrives as the reply's data.
        List<?> list = (List<?>) answers.get(answers.size() - 1).getData();
        assertEquals("v1", ((AliyunDownloadMediaInfo) list.get(0)).getVid());
    }

    @Test
    public void downloadVidStsListsTheQualitiesAndDownloadsTheChosenOne() throws Exception {
        module.downloadVidSts(vid("v1"), answer);
        // The call replies before the qualities are prepared; the picker only appears after the
        // Looper runs.
        assertEquals("执行下载成功", lastAnswer());
        ViewGroup rows = picker();
        assertEquals("标清", ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals("超清", ((TextView) rows.getChildAt(1)).getText().toString());
        rows.getChildAt(0).performClick();
        idle();
        assertArrayEquals(ld, downloaded());
        // Only one onProgress arrives, since LD fits in one chunk; onAdd comes first because the
        // task was not saved before.
        assertEquals(Arrays.asList("onAdd", "onStart", "onProgress", "onCompletion"), eventNames());
    }

    @Test
    public void downloadRequestsAreRefusedWithTheirReasons() {
        module.downloadVidSts(null, answer);
        assertEquals("下载参数不能为空", lastAnswer());
        module.downloadVidAuth(vid(""), answer);
        assertEquals("mVid地址不能为空", lastAnswer());
        module.downloadVidSts(vid("v1"), answer);
        // This second request arrives while v1 is still being prepared, before the Looper has run,
        // and is refused.
        module.downloadVidAuth(vid("v1"), answer);
        assertEquals("当前正在准备下载其他资源，请稍后", lastAnswer());
        // Running the Looper lets v1's preparation finish, so the next request is accepted.
        idle();
        module.downloadVidSts(vid("missing"), answer);
        idle();
        // A vid with no folder makes the stub report onError, and the module forwards its code in
        // the event's data.
        Result<?> error = events.get(events.size() - 1);
        assertEquals("onError", error.getMsg());
        assertEquals(ErrorCode.ERROR_VID_NOT_FOUND, ((JSONObject) error.getData()).get("code"));
        // The module accepts a new request after the error, so a failed preparation does not leave
        // it busy.
        module.downloadVidSts(vid("v1"), answer);
        assertEquals("执行下载成功", lastAnswer());
    }

    @Test
    public void downloadVidAuthReachesThePicker() {
        JSONObject options = vid("v1");
        // The stub ignores mPlayAuth and lists v1's two files.
        options.put("mPlayAuth", "auth");
        module.downloadVidAuth(options, answer);
        assertEquals("执行下载成功", lastAnswer());
        assertEquals(2, picker().getChildCount());
    }

    @Test
    public void pausedAndStoppedTasksResumeToACompleteCopy() throws Exception {
        // Row 1 is HD, the quality large enough to be interrupted.
        choose(1);
        copyOneChunk();
        module.pauseDownload("v1", answer);
        assertEquals("暂停任务成功", lastAnswer());
        // pauseDownload only queues onStop, so the event arrives after the Looper runs.
        idle();
        assertEquals("onStop", events.get(events.size() - 1).getMsg());
        // The pause removed the queued next chunk, so the file holds only what was copied.
        assertTrue(downloaded().length < hd.length);
        // Resuming appends after the bytes already on disk, because each chunk starts at the
        // target file's length.
        module.startDownload("v1", answer);
        assertEquals("开始任务成功", lastAnswer());
        copyOneChunk();
        module.stopDownload("v1", answer);
        assertEquals("停止任务成功", lastAnswer());
        idle();
        assertEquals("onStop", events.get(events.size() - 1).getMsg());
        module.startDownload("v1", answer);
        idle();
        // After a stop and a restart, the whole copy must match HD byte for byte, which fails if a
        // resume repeated or skipped a chunk.
        assertArrayEquals(hd, downloaded());
        // Once the task is Complete, each task call replies that it is done instead of acting.
        for (BiConsumer<String, UniJSCallback> call : Arrays.<BiConsumer<String, UniJSCallback>>asList(
                module::startDownload, module::pauseDownload, module::stopDownload)) {
            call.accept("v1", answer);
            assertEquals("任务已完成", lastAnswer());
        }
    }

    @Test
    public void taskCallsAnswerAnEmptyOrUnknownVid() {
        for (BiConsumer<String, UniJSCallback> call : Arrays.<BiConsumer<String, UniJSCallback>>asList(
                module::startDownload, module::pauseDownload, module::stopDownload, module::deleteItem)) {
            call.accept("", answer);
            assertEquals("vid不能为空", lastAnswer());
            // v2 was never added, so it is not found.
            call.accept("v2", answer);
            assertEquals("未找到匹配的选项", lastAnswer());
        }
    }

    @Test
    public void deleteItemRemovesTheFileTheSavedTaskAndTheListEntry() {
        choose(0);
        idle();
        // The path is taken before deleting, since the entry itself disappears from the list.
        File file = new File(Global.mDownloadMediaLists.get(0).getSavePath());
        module.deleteItem("v1", answer);
        assertEquals("删除成功", lastAnswer());
        idle();
        assertEquals("onDelete", events.get(events.size() - 1).getMsg());
        assertFalse(file.exists());
        assertTrue(Global.mDownloadMediaLists.isEmpty());
        module.getDownloadList(answer);
        idle();
        // The reloaded list is empty too, so the saved row was deleted, not just the list entry.
        assertTrue(((List<?>) answers.get(answers.size() - 1).getData()).isEmpty());
    }

    @Test
    public void choosingAListedQualityDownloadsItOnlyWhenItsFileIsGone() throws Exception {
        choose(0);
        idle();
        // Cleared so the test can show that the repeated choice adds no events.
        events.clear();
        choose(0);
        idle();
        // Choosing a quality whose file is still there only shows the repeat-add toast.
        assertEquals(activity.getString(R.string.alivc_player_download_repeat_add), ShadowToast.getTextOfLatestToast());
        assertTrue(events.isEmpty());
        // With the file gone, the same choice downloads it again.
        new File(Global.mDownloadMediaLists.get(0).getSavePath()).delete();
        choose(0);
        idle();
        assertEquals("onCompletion", events.get(events.size() - 1).getMsg());
        assertArrayEquals(ld, downloaded());
    }

    @Test
    public void fileProviderServesADownloadedFile() throws Exception {
        choose(0);
        idle();
        // The test passes only if the provider with this authority covers the download folder and
        // serves the file unchanged.
        Uri uri = FileProvider.getUriForFile(activity, "com.pelrevex.plugin.video_player.fileprovider",
                new File(Global.mDownloadMediaLists.get(0).getSavePath()));
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(ld, in.readAllBytes());
        }
    }
}
