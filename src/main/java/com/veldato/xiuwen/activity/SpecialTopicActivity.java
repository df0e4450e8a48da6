/*
 * Shows one special topic: a header row with the topic image and label, followed by the topic's
 * articles. The SpecialTopic arrives as a serializable intent extra under Constant.topickey. Its
 * id is posted to the server through RequestUtils.postRequest. On success the response string is
 * parsed into articles and a new TopicItemAdapter is installed. In that adapter, position 0 is the
 * header and each later position p shows articles.get(p - 1). Tapping an article opens
 * ArticleDetailActivity with its id, and a failed request posts a NetworkEvent on EventBus.
 */
package com.veldato.xiuwen.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.veldato.module.common.Model.Article;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.Model.SpecialTopic;
import com.veldato.module.common.base.BaseActivity;
import com.veldato.module.common.event.NetworkEvent;
import com.veldato.module.common.net.RequestUtils;
import com.veldato.module.common.net.listener.DisposeDataListener;
import com.veldato.module.common.utils.DateUtils;
import com.veldato.module.common.utils.StringUtils;
import com.veldato.module.common.utils.TransformationUtils;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.adapter.NewsPicAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecialTopicActivity extends BaseActivity implements View.OnClickListener {
    private RecyclerView mLRecyclerView;//文章列表
    private TopicItemAdapter dataAdapter = null;//数据适配器
    /**
     * Read in onCreate for the title and request, and again by the adapter's header row for its
     * image, label and sort number. The extra must therefore be present, since none of these reads
     * checks for null.
     */
    private SpecialTopic topic;
    private List<Article> articles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_specialtopic);

        mLRecyclerView = $(R.id.articlerecyclerView);
        topic = (SpecialTopic) getIntent().getSerializableExtra(Constant.topickey);
        $(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView title = $(R.id.title);
        title.setText(topic.getSpecial_name());
        // The request is started before the header background is applied. The list appears only
        // once onSuccess installs the adapter.
        getArticleListfromtopic(topic.getSpecialid());

        if(Constant.isConfiguration && Constant.config != null) {
            setHeadBg(Constant.frame.getTop_bg_url(), $(R.id.topbglayout));
        }
    }

    //获取专题文章列表
    public void getArticleListfromtopic(String special) {
        String url = Constant.URL + "app/HomePage/getNewsSpecialList";
        JSONObject object = new JSONObject();
        try {
            // The topic id is sent as the "specialid" field of a JSON body.
            object.put("specialid", special);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestUtils.postRequest(url, object, new DisposeDataListener() {
            @Override
            public void onSuccess(String responseObj) {
                Gson gson = new Gson();
                if (responseObj != null || !"".equals(responseObj)) {
                    // The response string is treated as a bare JSON array of articles. The parsed
                    // list replaces the field and is handed to a newly built adapter.
                    articles = gson.fromJson(responseObj, new TypeToken<List<Article>>() {
                    }.getType());

                    dataAdapter = new TopicItemAdapter(articles, SpecialTopicActivity.this);
                    LinearLayoutManager manager = new LinearLayoutManager(SpecialTopicActivity.this, LinearLayoutManager.VERTICAL, false);
                    mLRecyclerView.setLayoutManager(manager);
                    mLRecyclerView.setAdapter(dataAdapter);
                }
            }

            @Override
            public void onFailure(String reasonObj) {
                EventBus.getDefault().post(new NetworkEvent());
            }
        });
    }

    @Override
    public void onClick(View view) {
    }

    class TopicItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The view type codes: getItemViewType returns img (1) for position 0 and article (2)
         * otherwise, and onCreateViewHolder picks the layout from them.
         */
        private int article = 2, img = 1;
        /**
         * This is the adapter's own list reference, separate from the activity's field once either
         * is reassigned.
         */
        List<Article> articles;
        private Context context;

        public TopicItemAdapter(List<Article> articles, Context context) {
            this.articles = articles;
            this.context = context;

        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any type other than article, which in practice is only img, gets the header layout
            // and an ImgHolder.
            if (viewType == article) {
                View recordView = LayoutInflater.from(parent.getContext()).inflate(R.layout.topic_article_item, parent, false);
                return new ItemHolder(recordView);
            } else {
                View recordView = LayoutInflater.from(parent.getContext()).inflate(R.layout.topic_image_item, parent, false);
                return new ImgHolder(recordView);
            }

        }


        /**
         * Only swaps the reference. A caller must also notify the adapter for the RecyclerView to
         * show the new list.
         */
        public void setArticles(List<Article> articles) {
            this.articles = articles;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            // The binding branch is chosen by holder class, which follows from the view type
            // chosen for that position.
            if(holder instanceof  ItemHolder){

                final ItemHolder viewHolder = (ItemHolder) holder;
                // 第0项为专题头图，文章从第1项开始
                final Article item = articles.get(pos -  1);
                viewHolder.article_title.setText(item.getTitle());
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, ArticleDetailActivity.class);
                        intent.putExtra("article", item.getArticleid());
                        context.startActivity(intent);
                    }
                });

                if (item.getCover_photo() != null && !item.getCover_photo().isEmpty()) {
                    // cover_photo may hold several image addresses joined by "|". For example,
                    // "a.jpg|b.jpg" splits into two entries and gets the horizontal strip, while a
                    // single address gets one image. The pipe is escaped because split takes a
                    // regular expression, where "|" alone means alternation.
                    final String[] pics = item.getCover_photo().split("\\|");

                    // Both views get their visibility set in each branch because holders are
                    // reused. Otherwise a recycled row could show the previous article's pictures.
                    if(pics.length > 1){
                        viewHolder.articleImage.setVisibility(View.GONE);
                        LinearLayoutManager manager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,false);
                        viewHolder.recyclerView.setLayoutManager(manager);
                        viewHolder.recyclerView.setAdapter(new NewsPicAdapter(pics,context));
                        viewHolder.recyclerView.setVisibility(View.VISIBLE);
                    }else {
                        viewHolder.articleImage.setVisibility(View.VISIBLE);
                        viewHolder.recyclerView.setVisibility(View.GONE);
                        // The whole cover_photo string is loaded, since in this branch it contains
                        // a single address.
                        Glide.with(context).load(item.getCover_photo()).asBitmap().into(new TransformationUtils(viewHolder.articleImage));
                    }

                } else {
                    viewHolder.articleImage.setVisibility(View.GONE);
                    viewHolder.recyclerView.setVisibility(View.GONE);
                }

                // A zero count hides the label; otherwise the label reads, for example, "12评论" for
                // 12 comments.
                if (item.getCommentNumber() == 0) {
                    viewHolder.comment.setVisibility(View.GONE);
                } else {
                    viewHolder.comment.setVisibility(View.VISIBLE);
                    viewHolder.comment.setText(item.getCommentNumber() + "评论");
                }
                // The update time is shown as text produced by DateUtils.getTimeRange.
                viewHolder.time.setText(DateUtils.getTimeRange(item.getUpdatetime()));
                //是否置顶
                if(Constant.isConfiguration && Constant.config != null) {
                    // The pinned badge's background must be a GradientDrawable for this cast. Its
                    // colour is parsed from the configured top icon colour string, and
                    // Color.parseColor throws IllegalArgumentException if that string is not a
                    // recognised colour.
                    GradientDrawable drawable = (GradientDrawable) viewHolder.isTop.getBackground();
                    drawable.setColor(Color.parseColor(Constant.content.getTop_icon_color()));
                }

                // Both branches set visibility so a reused holder never keeps a previous row's
                // pinned badge.
                if (item.isTop()) {
                    viewHolder.isTop.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.isTop.setVisibility(View.GONE);
                }
            }else {
                ImgHolder imgHolder = (ImgHolder) holder;
                // Raises the label above the image so it is drawn on top of it.
                imgHolder.topic_txt.bringToFront();

                // The label is "专题" followed by the topic's sort value passed through
                // StringUtils.tohanzi.
                imgHolder.topic_txt.setText("专题" + StringUtils.tohanzi(topic.getSort()));
                // The header image always comes from the topic itself, not from the article list.
                Glide.with(context).load(topic.getSpecial_head_url()).asBitmap().into(new TransformationUtils(imgHolder.topic_img));
                if(Constant.isConfiguration && Constant.config != null) {
                    GradientDrawable drawable = (GradientDrawable) imgHolder.topic_txt.getBackground();
                    drawable.setColor(Color.parseColor(Constant.content.getSpecial_icon_color()));
                }

            }

        }

        @Override
        public int getItemViewType(int position) {
            // 第0项总是专题头图行（getItemCount 为它留了一行），没有头图地址时只显示标签
            if (position == 0) {
                return img;
            }
            return article;
        }

        @Override
        public int getItemCount() {
            // One extra row for the header. For example, 5 articles give 6 rows, and positions 1
            // to 5 read indices 0 to 4. A null list still yields the header row alone.
            return articles != null ? articles.size() + 1 : 1;

        }

        /**
         * Holds the header row's label and image views.
         */
        class ImgHolder extends RecyclerView.ViewHolder {
            TextView topic_txt;
            ImageView topic_img;

            public ImgHolder(View view) {
                super(view);
                topic_txt = view.findViewById(R.id.topic_title);
                topic_img = view.findViewById(R.id.topic_pic);

            }
        }

        /**
         * Holds one article row: title, pinned badge, comment count and time, plus a multi-picture
         * strip and a single-image view. Binding shows at most one of the two image views.
         */
        public class ItemHolder extends RecyclerView.ViewHolder{
            TextView article_title,isTop,comment,time;
            RecyclerView recyclerView;
            ImageView articleImage;

            public ItemHolder(View itemView){
                super(itemView);
                article_title = itemView.findViewById(R.id.article_title); //标题
                isTop = itemView.findViewById(R.id.istop);
                comment = itemView.findViewById(R.id.comment);
                time = itemView.findViewById(R.id.time);
                recyclerView = itemView.findViewById(R.id.pic_recycleview);  //图片
                articleImage = itemView.findViewById(R.id.picimage) ;  //单张图片

            }
        }


    }

}
