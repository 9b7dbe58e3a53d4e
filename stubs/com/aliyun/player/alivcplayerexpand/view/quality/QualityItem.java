// Stand-in for the Aliyun player's quality view (not served by any registry): the display name of a
// quality code.
package com.aliyun.player.alivcplayerexpand.view.quality;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class QualityItem {

    private static final List<String> CODES = Arrays.asList("FD", "LD", "SD", "HD", "OD", "2K", "4K");
    private static final List<String> NAMES = Arrays.asList("流畅", "标清", "高清", "超清", "原画", "2K画质", "4K画质");

    private final String name;

    private QualityItem(String name) {
        this.name = name;
    }

    /**
     * A code that is not known is named by itself.
     */
    public static QualityItem getItem(Context context, String quality, boolean isMts) {
        int index = CODES.indexOf(quality);
        return new QualityItem(index < 0 ? quality : NAMES.get(index));
    }

    public String getName() {
        return name;
    }
}
