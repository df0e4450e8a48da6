/*
 * A lazily created shared helper that loads a URL into an ImageView through Glide, showing the
 * placeholder while it loads and the error drawable if the load fails.
 */
package com.veldato.module.common.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

// 图片加载（单例）
public class GlideUtils {
    public static final int LOAD_BITMAP = 1;
    private static GlideUtils instance;

    /**
     * synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized GlideUtils getInstance() {
        if (instance == null) {
            instance = new GlideUtils();
        }
        return instance;
    }

    // mode 为 LOAD_BITMAP 时按静态图加载
    public void LoadContextBitmap(Context context, String url, ImageView imageView, int placeholder, int error, int mode) {
        // asBitmap decodes a single still frame, so an animated GIF stays static; in the other
        // branch Glide picks the resource type itself.
        if (mode == LOAD_BITMAP) {
            Glide.with(context).load(url).asBitmap().placeholder(placeholder).error(error).into(imageView);
        } else {
            Glide.with(context).load(url).placeholder(placeholder).error(error).into(imageView);
        }
    }
}
