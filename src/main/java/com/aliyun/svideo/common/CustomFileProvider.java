/*
 * Subclasses the support library's FileProvider without adding or overriding anything.
 */
package com.aliyun.svideo.common;

import android.support.v4.content.FileProvider;

public class CustomFileProvider extends FileProvider {

}
