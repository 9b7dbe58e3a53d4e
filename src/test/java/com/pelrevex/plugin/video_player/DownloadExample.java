package com.pelrevex.plugin.video_player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the uni-app host's part under Robolectric and makes the calls that a page makes, printing
 * each answer as the JSON that the page gets. See the README for how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    @Test
    public void downloadTheFirstQuality() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        XmAliDownloader module = new XmAliDownloader();
        // Assigned by hand, in place of the host.
        module.mUniSDKInstance = new UniSDKInstance(activity);
        UniJSCallback page = data -> System.out.println(JSON.toJSONString(data));
        module.setDownloadCallback(page);
        module.iniSDK(new JSONObject(), page);
        JSONObject options = new JSONObject();
        // Run with -Dvid set to the video to download.
        options.put("mVid", System.getProperty("vid"));
        module.downloadVidSts(options, page);
        // Events and the picker are posted, so they only happen once the main Looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment picker = activity.getSupportFragmentManager().findFragmentByTag("AlivcListSelectorDialogFragment");
        // Taps the first quality only if the picker was shown.
        if (picker != null) {
            ((ViewGroup) picker.getView()).getChildAt(0).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        module.getDownloadList(page);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
