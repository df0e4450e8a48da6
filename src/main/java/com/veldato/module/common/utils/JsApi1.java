/*
 * A JsApi variant for a Fragment host. getToken is inherited unchanged. scan starts the scan
 * activity from the fragment, so the result is delivered to the fragment and not to the activity.
 */
package com.veldato.module.common.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

// 同 JsApi，宿主为 Fragment：扫码结果回到该 Fragment 的 onActivityResult(1)
public class JsApi1 extends JsApi {
    private final Fragment fragment;

    public JsApi1(Fragment fragment) {
        // The fragment must already be attached here, because the parent stores getActivity() and
        // that value is null before attachment.
        super(fragment.getActivity());
        this.fragment = fragment;
    }

    @Override
    @JavascriptInterface
    public void scan(Object msg) {
        // Uses the main looper directly, so no activity reference is needed at call time.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached by the time this runs; calling
                // startActivityForResult on a detached fragment throws IllegalStateException.
                if (!fragment.isAdded()) {
                    return;
                }
                try {
                    fragment.startActivityForResult(new Intent(JsApi.ACTION_SCAN), 1);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(fragment.getActivity(), "未找到扫码功能", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
