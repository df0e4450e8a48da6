/*
 * Base screen that wraps each subclass layout in a shared title bar. onCreate installs the base
 * layout and caches the bar, title and container; the overridden setContentView then inflates
 * subclass layouts into that container, so a subclass must call super.onCreate before
 * setContentView or container is still null. requestPermission and onRequestPermissionsResult
 * share the granted and denied fields, which hold the callbacks of one request at a time.
 */
package com.veldato.module.common.base;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.veldato.module.common.R;
import com.veldato.module.common.utils.MyTarget;

/**
 * 所有页面的基类：自带标题栏（topbglayout、back、title），页面布局放在标题栏下面。
 */
public class BaseActivity extends AppCompatActivity {
    private RelativeLayout topbglayout;
    private TextView title;
    private FrameLayout container;
    private Runnable granted, denied;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.setContentView is needed here because this class's own setContentView writes into
        // container, which does not exist until this layout is in place.
        super.setContentView(R.layout.activity_base);
        topbglayout = (RelativeLayout) findViewById(R.id.topbglayout);
        title = (TextView) findViewById(R.id.title);
        container = (FrameLayout) findViewById(R.id.base_container);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void setContentView(int layoutResID) {
        // Clearing first makes a second call replace the page instead of stacking layouts; inflate
        // with attachToRoot true adds the new views straight into container.
        container.removeAllViews();
        getLayoutInflater().inflate(layoutResID, container, true);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T $(@IdRes int id) {
        return (T) findViewById(id);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setTitlelayoutVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden bar also gives up its space to the content
        // below.
        topbglayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setHeadBg(String url, RelativeLayout layout) {
        // Glide decodes the image to a Bitmap and passes it to a MyTarget built with the given
        // layout and this activity.
        Glide.with(this).load(url).asBitmap().into(new MyTarget(layout, this));
    }

    public void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 已有权限时直接执行 granted，否则先申请，结果回来后执行 granted 或 denied。
     */
    public void requestPermission(int code, String permission, Runnable granted, Runnable denied) {
        // When the permission is already held, granted runs at once and neither the stored fields
        // nor the system request are touched.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            granted.run();
            return;
        }
        this.granted = granted;
        this.denied = denied;
        ActivityCompat.requestPermissions(this, new String[]{permission}, code);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read because requestPermission asks for one permission; an
        // empty array, which Android returns when the request is interrupted, counts as denied.
        Runnable next = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? granted : denied;
        // Both fields are cleared before the callback runs, so a callback that starts a new
        // request keeps the callbacks it just stored.
        granted = null;
        denied = null;
        if (next != null) {
            next.run();
        }
    }
}
