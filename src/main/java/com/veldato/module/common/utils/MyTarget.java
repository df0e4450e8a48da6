/*
 * A Glide target that sets the loaded bitmap as a view's background instead of as an ImageView's
 * image.
 */
package com.veldato.module.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

// 把加载到的图片设为控件背景
public class MyTarget extends SimpleTarget<Bitmap> {
    private final View view;
    private final Context context;

    public MyTarget(View view, Context context) {
        this.view = view;
        // A null context falls back to the view's own context, which is then used for resources
        // when building the drawable.
        this.context = context != null ? context : view.getContext();
    }

    @Override
    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
        // Wrapping the bitmap in a BitmapDrawable with the context's resources gives it the screen
        // density; setBackground needs API 16 or later.
        view.setBackground(new BitmapDrawable(context.getResources(), resource));
    }
}
