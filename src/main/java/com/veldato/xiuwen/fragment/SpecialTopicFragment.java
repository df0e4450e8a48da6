/*
 * Shows a card for one special topic: its name, an optional head image, an article count and an
 * optional configured badge color. newInstance packs the topic and its position into the
 * arguments. initView reads them back, writes the position into the topic's sort field, fills the
 * views and sets a click that opens SpecialTopicActivity with the topic. initData then reads the
 * topic from the arguments again and refills the title and count.
 */
package com.veldato.xiuwen.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.Model.SpecialTopic;
import com.veldato.module.common.base.BaseFragment;
import com.veldato.module.common.utils.TransformationUtils;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.activity.SpecialTopicActivity;

public class SpecialTopicFragment extends BaseFragment {
    private TextView topic_title;
    private TextView rank;
    private SpecialTopic specialTopic;
    private boolean isload = false;

    public static SpecialTopicFragment newInstance(SpecialTopic topic,int i) {
        SpecialTopicFragment specialTopicFragment = new SpecialTopicFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("topic",topic);
        bundle.putInt("position",i);
        specialTopicFragment.setArguments(bundle);
        return specialTopicFragment;
    }

    @Override
    public View initView() {
        Bundle bundle = getArguments();
        specialTopic = (SpecialTopic) bundle.getSerializable("topic");
        int position = bundle.getInt("position");
        // The position given to newInstance is written into the topic object before it is
        // displayed or passed on by the click.
        specialTopic.setSort(position);
        View view = View.inflate(getActivity(), R.layout.fragment_specialtopic,null);
        topic_title = view.findViewById(R.id.topic_title);
        topic_title.setText(specialTopic.getSpecial_name());
        TextView topic = view.findViewById(R.id.topic);

        //配置
        // The custom color is applied only when configuration is enabled and config is present.
        if(Constant.isConfiguration){
            if(Constant.config != null){
                // The cast requires the topic view's background to be a GradientDrawable.
                // Color.parseColor throws IllegalArgumentException on a color string it cannot
                // parse.
                GradientDrawable drawable = (GradientDrawable) topic.getBackground();
                drawable.setColor(Color.parseColor(Constant.content.getSpecial_icon_color()));
            }
        }
        ImageView topic_img = view.findViewById(R.id.topic_img);
        // A null or empty head URL hides the image view instead of leaving a blank space.
        if(specialTopic.getSpecial_head_url() == null || "".equals(specialTopic.getSpecial_head_url())){

            topic_img.setVisibility(View.GONE);

        }else{
            topic_img.setVisibility(View.VISIBLE);
            Glide.with(getContext()).load(specialTopic.getSpecial_head_url()).asBitmap()
                    .into(new TransformationUtils(topic_img));
        }
        rank = view.findViewById(R.id.topic_rank);
        // The count is placed inside the label text, so an article number of 12 yields 共12条.
        rank.setText("共"+specialTopic.getArticle_number()+"条");
        LinearLayout layout_top = view.findViewById(R.id.layout_top);
        layout_top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), SpecialTopicActivity.class);
                Bundle bundle = new Bundle();
                // The listener reads the specialTopic field when the click happens, so it sends
                // whichever instance initView or initData stored last.
                bundle.putSerializable(Constant.topickey,specialTopic);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        isload = true;
        return view;
    }

    @Override
    public void initData() {
        // Relies on initView having run first, because it writes to topic_title and rank, which
        // are looked up there.
        Bundle bundle = getArguments();
        specialTopic = (SpecialTopic) bundle.getSerializable("topic");
        topic_title.setText(specialTopic.getSpecial_name());
        rank.setText("共"+specialTopic.getArticle_number()+"条");
    }

}
