package com.aliyun.svideo.common.utils;

import android.content.Context;

public class FileUtils {

    /**
     * The app's own storage folder, without a trailing separator.
     */
    public static String getDir(Context context) {
        // Internal storage needs no permission and is removed along with the app.
        return context.getFilesDir().getAbsolutePath();
    }
}
