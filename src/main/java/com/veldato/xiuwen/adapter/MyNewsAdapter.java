/*
 * Feeds the news list a mixed run of rows: an optional banner carousel, an optional rotating strip
 * of special-topic pages, then one row per article. getItemCount works out how many header rows
 * sit ahead of the articles and stores that in count. onBindViewHolder later subtracts count to
 * find an article's index, so binding relies on the count having been taken first. getItemViewType
 * repeats the same banner and topic checks to place the headers. Taps on banners and articles open
 * the article-detail or special-topic screens through the stored context.
 */
package com.veldato.xiuwen.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.veldato.module.common.Model.Article;
import com.veldato.module.common.Model.Banner;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.Model.HomeData;
import com.veldato.module.common.Model.SpecialTopic;
import com.veldato.module.common.lib.CirclePageIndicator;
import com.veldato.module.common.utils.DateUtils;
import com.veldato.module.common.utils.GlideImageLoader;
import com.veldato.module.common.utils.TransformationUtils;
import com.veldato.module.common.widget.SimpleCycleViewPager;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.activity.ArticleDetailActivity;
import com.veldato.xiuwen.activity.SpecialTopicActivity;
import com.veldato.xiuwen.fragment.SpecialTopicFragment;
import com.youth.banner.listener.OnBannerListener;

import java.util.ArrayList;
import java.util.List;

/**
 * @describe  :新闻适配器
 */


public class MyNewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * View-type codes handed out by getItemViewType and matched in onCreateViewHolder to pick the
     * row layout.
     */
    private final int BANNER = 0;

    private final int TOPIC = 1;

    private final int ARTICLE = 2;

    private List<Article> articles;

    private Fragment fragment;

    /**
     * Source of the banner and special-topic lists; getItemCount and getItemViewType read it
     * directly, so it must not be null.
     */
    HomeData homeData;

    private Context context;


    /**
     * Header rows in front of the articles, from 0 to 2, rewritten on every getItemCount call.
     */
    private int count;

    private boolean istopic = false;

    public MyNewsAdapter(List<Article> articles, Fragment fragment, HomeData homeData, Context mcontext) {
        this.articles = articles;
        this.fragment = fragment;
        this.homeData = homeData;
        this.context = mcontext;
    }

    /**
     * The setters only swap references; the rows are redrawn once the caller notifies the adapter.
     */
    public void setArticles(List<Article> articles) {
        this.articles = articles;
    }

    public void setHomeData(HomeData homeData) {
        this.homeData = homeData;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == BANNER) {

            return new BannerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.news_banner_item, parent, false));

        } else if (viewType == TOPIC) {
            return new TopicViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.news_topic_item, parent, false));
        } else if (viewType == ARTICLE) {
            return new ArticleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.home_article_item, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof BannerViewHolder) {

            // Image URLs and titles are collected in banner order so a clicked index maps back to
            // the same entry in bannerlist.
            final List<Banner> bannerlist = homeData.getBanner_list();
            List<String> imageUrls = new ArrayList<>();
            List<String> mtitles = new ArrayList<>();
            for (Banner item : bannerlist) {
                imageUrls.add(item.getChart_head_url());
                mtitles.add(item.getChart_name());
            }
            BannerViewHolder bannerViewHolder = (BannerViewHolder) holder;
            bannerViewHolder.banner.setVisibility(View.VISIBLE);
            //设置指示器样式
            bannerViewHolder.banner.setBannerStyle(5);
            //设置图片加载器
            bannerViewHolder.banner.setImageLoader(new GlideImageLoader());
            //设置图片集合
            bannerViewHolder.banner.setImages(imageUrls);
            // Waits 3 * 1000 ms between pages when autoplay runs.
            bannerViewHolder.banner.setDelayTime(3 * 1000);
            bannerViewHolder.banner.isAutoPlay(true);
            //设置标题
            bannerViewHolder.banner.setBannerTitles(mtitles);
            // Starts the carousel last, once the images, titles and timing are in place.
            bannerViewHolder.banner.setIndicatorGravity(7).start();

            bannerViewHolder.banner.setOnBannerListener(new OnBannerListener() {
                @Override
                public void OnBannerClick(int position) {
                    // A jump_type of 1 opens the article by its id. A jump_type of 2 rebuilds a
                    // SpecialTopic from the banner's image, name and special id and passes it
                    // serialized under Constant.topickey. Any other value ignores the tap.
                    if (1 == bannerlist.get(position).getJump_type()){
                        Intent intent = new Intent(context, ArticleDetailActivity.class);
                        intent.putExtra("article", bannerlist.get(position).getArticleid());
                        context.startActivity(intent);
                    }else if (2 == bannerlist.get(position).getJump_type()){
                        SpecialTopic specialTopic= new SpecialTopic();
                        specialTopic.setSpecial_head_url(bannerlist.get(position).getChart_head_url());
                        specialTopic.setSpecial_name(bannerlist.get(position).getChart_name());
                        specialTopic.setSpecialid(bannerlist.get(position).getSpecialid());
                        Intent intent=new Intent(context,SpecialTopicActivity.class);
                        Bundle bundle=new Bundle();
                        bundle.putSerializable(Constant.topickey,specialTopic);
                        intent.putExtras(bundle);
                        context.startActivity(intent);//启动
                    }

                }
            });
        } else if (holder instanceof TopicViewHolder) {

            final TopicViewHolder topicViewHolder = (TopicViewHolder) holder;
            List<Fragment> fragments = new ArrayList<>();
            // With no topics nothing is bound, and the pager keeps whatever it held before.
            if (this.homeData.getSpecial_list() == null || homeData.getSpecial_list().size() == 0) {
                return;
            }
            for (int i = 0; i < this.homeData.getSpecial_list().size(); i++) {

                SpecialTopicFragment fragment = new SpecialTopicFragment();
                SpecialTopic topic = this.homeData.getSpecial_list().get(i);

                // Pages are numbered from 1, so the third topic gets index 3.
                fragments.add(SpecialTopicFragment.newInstance(topic, i + 1));
            }

            // Here fragment is the adapter's host-fragment field, since the loop variable is out
            // of scope; the pager gets a fresh fragment list on every bind.
            topicViewHolder.pager.setFragment(fragment);

            topicViewHolder.pager.setDatasource(fragments);
            topicViewHolder.pager.setInterval(3000);
            topicViewHolder.pager.resumeScroll();

        } else if (holder instanceof ArticleViewHolder) {
            final ArticleViewHolder articleViewHolder = (ArticleViewHolder) holder;
            // Offsets by the header count. With both a banner and topics, count is 2, so row 2
            // shows articles.get(0); with only one header, row 1 shows it.
            final Article article = articles.get(position - count);
            articleViewHolder.article_title.setText(article.getTitle());
            // The listener is replaced on each bind so a recycled row opens the article it now
            // shows.
            articleViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ArticleDetailActivity.class);
                    intent.putExtra("article", article.getArticleid());
                    context.startActivity(intent);
                }
            });

            // Both picture views are set in every branch, because a recycled holder keeps the
            // previous article's visibility.
            if (article.getCover_photo() == null || article.getCover_photo().isEmpty()) {
                articleViewHolder.articleImage.setVisibility(View.GONE);
                articleViewHolder.recyclerView.setVisibility(View.GONE);
            } else {
                // Cover URLs are joined by '|'. "a|b|c|d" gives four entries and a three-column
                // grid that NewsPicAdapter caps at three pictures. "a|b" shows only a in the
                // single image. "|" splits to an empty array, since Java drops trailing empty
                // strings, and hides both views.
                String[] pics = article.getCover_photo().split("\\|");
                if (pics.length >= 3) {
                    articleViewHolder.articleImage.setVisibility(View.GONE);
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 3);
                    articleViewHolder.recyclerView.setLayoutManager(gridLayoutManager);
                    articleViewHolder.recyclerView.setAdapter(new NewsPicAdapter(pics, context));
                    articleViewHolder.recyclerView.setVisibility(View.VISIBLE);
                } else if (pics.length < 1) {
                    articleViewHolder.articleImage.setVisibility(View.GONE);
                    articleViewHolder.recyclerView.setVisibility(View.GONE);
                } else {
                    articleViewHolder.articleImage.setVisibility(View.VISIBLE);
                    articleViewHolder.recyclerView.setVisibility(View.GONE);
                    Glide.with(context).load(pics[0]).asBitmap().into(new TransformationUtils(articleViewHolder.articleImage));
                }

            }

            // Zero comments hides the label; otherwise 12 comments shows as 12评论.
            if (article.getCommentNumber() == 0) {
                articleViewHolder.comment.setVisibility(View.GONE);
            } else {
                articleViewHolder.comment.setVisibility(View.VISIBLE);
                articleViewHolder.comment.setText(article.getCommentNumber() + "评论");
            }

            articleViewHolder.time.setText(DateUtils.getTimeRange(article.getUpdatetime()));

            // This cast needs the top badge's background to be a GradientDrawable; its fill comes
            // from the configured top-icon colour string, parsed by Color.parseColor.
            if (Constant.isConfiguration && Constant.config != null) {
                GradientDrawable background = (GradientDrawable) articleViewHolder.isTop.getBackground();
                background.setColor(Color.parseColor(Constant.content.getTop_icon_color()));
            }
            if (article.isTop()) {
                articleViewHolder.isTop.setVisibility(View.VISIBLE);
            } else {
                articleViewHolder.isTop.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public int getItemCount() {

        // Both header lists non-empty gives 2 header rows, both empty or null gives 0, and exactly
        // one gives 1. For example, 3 banners, no topics and 10 articles total 11 rows.
        if (homeData.getBanner_list() != null && homeData.getBanner_list().size() > 0 && homeData.getSpecial_list() != null && homeData.getSpecial_list().size() > 0) {
            count = 2;
        } else if ((homeData.getBanner_list() == null || homeData.getBanner_list().size() == 0) && (homeData.getSpecial_list() == null || homeData.getSpecial_list().size() == 0)) {
            count = 0;
        } else {
            count = 1;
        }
        return count + (articles != null ? articles.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // A present banner always takes row 0. Topics take the next row, which is row 1 with a
        // banner or row 0 without, and every other row is an article.
        if (position == 0 && homeData.getBanner_list()!=null && homeData.getBanner_list().size()>0){
            return BANNER;
        }else if (homeData.getSpecial_list()!=null &&homeData.getSpecial_list().size()>0){
            if (homeData.getBanner_list()!=null && homeData.getBanner_list().size()>0){
                if (position ==1){
                    return TOPIC;
                }else {
                    return ARTICLE;
                }
            }else {
                if (position ==0){
                    return TOPIC;
                }else {
                    return ARTICLE;
                }
            }
        }
        return ARTICLE;
    }


    /**
     * Wraps the home_banner carousel from the news_banner_item layout.
     */
    class BannerViewHolder extends RecyclerView.ViewHolder {

        com.youth.banner.Banner banner;


        public BannerViewHolder(View itemView) {
            super(itemView);

            banner = itemView.findViewById(R.id.home_banner);

        }
    }


    class TopicViewHolder extends RecyclerView.ViewHolder {

        CirclePageIndicator indicator;
        SimpleCycleViewPager pager;

        public TopicViewHolder(View itemView) {
            super(itemView);

            pager = itemView.findViewById(R.id.specialTopicViewPager);

        }
    }

    /**
     * Views of one home_article_item row: recyclerView hosts the multi-picture grid and
     * articleImage the single cover picture.
     */
    class ArticleViewHolder extends RecyclerView.ViewHolder {

        TextView article_title;

        TextView isTop;

        TextView comment;

        TextView time;

        RecyclerView recyclerView;

        ImageView articleImage;


        public ArticleViewHolder(View itemView) {
            super(itemView);

            article_title = itemView.findViewById(R.id.article_title);

            isTop = itemView.findViewById(R.id.istop);

            comment = itemView.findViewById(R.id.comment);

            time = itemView.findViewById(R.id.time);

            recyclerView = itemView.findViewById(R.id.pic_recycleview);

            articleImage = itemView.findViewById(R.id.picimage);
        }
    }
}
