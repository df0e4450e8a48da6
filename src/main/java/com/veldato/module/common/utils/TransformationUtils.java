/*
 * A Glide target that shows the bitmap and then resizes the ImageView's height so that the view
 * keeps the image's aspect ratio at its current width.
 */
package com.veldato.module.common.utils;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.request.target.ImageViewTarget;

// 按控件宽度等比缩放图片，调整控件高度
public class TransformationUtils extends ImageViewTarget<Bitmap> {

    public TransformationUtils(ImageView view) {
        super(view);
    }

    @Override
    protected void setResource(Bitmap resource) {
        view.setImageBitmap(resource);
        // A zero image width would divide by zero in the height formula, so the view only gets the
        // image and is not resized.
        if (resource == null || resource.getWidth() == 0) {
            return;
        }
        int width = view.getWidth();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Width is 0 before the first layout pass, and then the height is left unchanged.
        if (width > 0 && params != null) {
            // Example: a view 1080 px wide with an 800×600 image gets 1080 * 600 / 800 = 810 px
            // height.
            params.height = width * resource.getHeight() / resource.getWidth();
            view.setLayoutParams(params);
        }
    }
}
