/*
 * Runs a timed splash of boot images from Constant.boots, which must hold at least one entry
 * before the activity is constructed. A Timer ticks once a second on the UI thread, counting down
 * the total of all residence times, and opens MainActivity when it reaches zero. The user can skip
 * through the override layout, or open an image's jump URL in a WebView; returning from it also
 * goes to MainActivity. onPause cancels the tick task and onResume schedules a fresh one, so the
 * countdown stops while hidden.
 */
package com.veldato.xiuwen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.veldato.module.common.Model.BootModel;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.activity.WebViewActivity;
import com.veldato.module.common.base.BaseActivity;
import com.veldato.module.common.lib.CirclePageIndicator;
import com.veldato.xiuwen.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GuideActivity extends BaseActivity {
    private ViewPager viewPager;
    private LinearLayout overrideLayout;
    private TextView overrideTime;
    private CirclePageIndicator indicator;
    private BootAdapter adapter;
    /**
     * Total seconds left across every image; initData fills it with the sum of all residence
     * times.
     */
    private int count = 0;
    /**
     * Seconds left for the current page; this initializer already reads entry 0, so an empty list
     * fails at construction.
     */
    private int time = Constant.boots.get(0).getResidence_time();
    boolean override = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide1);
        setTitlelayoutVisible(false);
        overrideLayout = $(R.id.override_layout);
        overrideTime = $(R.id.override_time);
        // count is still 0 here because initData runs below, so the label reads "(0s)" until the
        // first tick.
        overrideTime.setText("(" + count + "s)");
        overrideLayout.bringToFront();
        viewPager = $(R.id.bootviewpager);
        indicator = $(R.id.topicindicator);
        indicator.bringToFront();
        adapter = new BootAdapter(this, Constant.boots);
        viewPager.setAdapter(adapter);
        initData();
        time = Constant.boots.get(0).getResidence_time();
        overrideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                override = true;
                startActivity(new Intent(GuideActivity.this, MainActivity.class));
                finish();
            }
        });
    }

    /**
     * Cancelling and nulling the task stops ticking while hidden; count keeps its value, so the
     * countdown continues from there.
     */
    @Override
    protected void onPause() {
        super.onPause();
        task.cancel();
        task = null;
    }

    /**
     * On the first resume the field task runs, which also turns pages. After a pause, the task
     * rebuilt here only counts down and opens MainActivity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        timer.purge();
        if (task == null) {
            task = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            count--;
                            overrideTime.setText("(" + count + "s)");
                            if (count <= 0) {
                                timer.cancel();
                                startActivity(new Intent(GuideActivity.this, MainActivity.class));
                                finish();
                            }
                        }
                    });
                }
            };
        }
        // First tick fires at once, then every 1000 ms.
        timer.schedule(task, 0, 1000);
    }

    /**
     * Request code 0 is the WebView opened from a banner tap; any return from it leaves the guide.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    class BootAdapter extends PagerAdapter {
        private Context context;
        private List<BootModel> boots;

        public BootAdapter(Context context, List<BootModel> boots) {
            this.context = context;
            this.boots = boots;
        }

        /**
         * Reads Constant.boots, while pages are drawn from the boots field; both hold the same
         * list here because onCreate passes Constant.boots.
         */
        @Override
        public int getCount() {
            return Constant.boots == null ? 0 : Constant.boots.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * The returned ImageView is the page key, so isViewFromObject compares by identity. If
         * Glide cannot load an image, the launcher icon is shown instead.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = LayoutInflater.from(GuideActivity.this).inflate(R.layout.guide_image, container, false);
            ImageView imageView = view.findViewById(R.id.banner_img);
            Glide.with(context).load(boots.get(position).getImg_url()).error(R.mipmap.ic_launcher).into(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(boots.get(position).getJump_url())) {
                        Intent intent = new Intent(GuideActivity.this, WebViewActivity.class);
                        intent.putExtra("url", boots.get(position).getJump_url());
                        intent.putExtra("title", "");
                        startActivityForResult(intent, 0);
                    }
                }
            });
            container.addView(imageView);
            return imageView;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }

    /**
     * Example: residence times 3 and 2 give count 5.
     */
    private void initData() {
        for (BootModel bootModel : Constant.boots) {
            count += bootModel.getResidence_time();
        }
    }

    private int position = 0;
    Timer timer = new Timer();
    /**
     * Each tick first advances the page if its time is up, then updates the label, finishes at
     * zero, and finally decrements both counters. With times 3 and 2, the pager moves to the
     * second image on the fourth tick.
     */
    TimerTask task = new TimerTask() {
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (position < Constant.boots.size()) {
                        if (time <= 0) {
                            position++;
                            // After the last page the tick returns before the label and the finish
                            // check; later ticks skip paging and finish once count is zero.
                            if (position >= Constant.boots.size()) {
                                return;
                            }
                            viewPager.setCurrentItem(position);
                            time = Constant.boots.get(position).getResidence_time();
                        }
                    }
                    overrideTime.setText("(" + count + "s)");
                    if (count <= 0) {
                        timer.cancel();
                        startActivity(new Intent(GuideActivity.this, MainActivity.class));
                        finish();
                    }
                    count--;
                    time--;
                }
            });
        }
    };
}
