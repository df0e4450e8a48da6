/*
 * Binds a list of articles into feed rows, each showing a title, one or more cover images, a
 * comment count, a relative update time and a pinned badge. Tapping a row opens the article detail
 * screen with the article id. onCreateViewHolder inflates the row, ItemHolder caches its views,
 * and onBindViewHolder fills them from the article at that position. The list passed in or set
 * with setArticles is read directly on every bind and count.
 */
package com.veldato.xiuwen.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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
import com.veldato.module.common.utils.DateUtils;
import com.veldato.module.common.utils.TransformationUtils;
import com.veldato.xiuwen.R;
import com.veldato.xiuwen.activity.ArticleDetailActivity;

import java.util.List;

public class ArticleItemAdapter extends RecyclerView.Adapter<ArticleItemAdapter.ItemHolder> {
    private Context context;
    /**
     * Package-private and replaced by setArticles; getItemCount treats null as zero rows.
     */
    List<Article> articles;

    public ArticleItemAdapter(List<Article> articles, Context context) {
        this.articles = articles;
        this.context = context;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_article_item, parent, false);
        return new ItemHolder(view);
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        TextView article_title, isTop, comment, time;
        RecyclerView recyclerView;
        ImageView articleImage;

        public ItemHolder(View itemView) {
            super(itemView);
            article_title = itemView.findViewById(R.id.article_title);
            isTop = itemView.findViewById(R.id.istop);
            comment = itemView.findViewById(R.id.comment);
            time = itemView.findViewById(R.id.time);
            recyclerView = itemView.findViewById(R.id.pic_recycleview);
            articleImage = itemView.findViewById(R.id.picimage);
        }
    }

    /**
     * Only stores the reference; the caller has to notify the adapter for the rows to refresh.
     */
    public void setArticles(List<Article> articles) {
        this.articles = articles;
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        // Final so the click listener below captures this row's article instead of looking it up
        // again by position.
        final Article article = articles.get(position);
        holder.article_title.setText(article.getTitle());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ArticleDetailActivity.class);
                intent.putExtra("article", article.getArticleid());
                context.startActivity(intent);
            }
        });
        // Cover_photo holds one URL or several joined by "|", and the pipe is escaped because
        // split takes a regex. For "a.jpg|b.jpg", pics has length 2 and the horizontal strip is
        // used. For "a.jpg", the length is 1 and the single ImageView loads the whole string.
        if (article.getCover_photo() != null && !article.getCover_photo().isEmpty()) {
            String[] pics = article.getCover_photo().split("\\|");
            if (pics.length > 1) {
                // Each branch sets both the ImageView and the RecyclerView visibility because
                // holders are reused, and a recycled row would otherwise keep the previous
                // article's view.
                holder.articleImage.setVisibility(View.GONE);
                // A new layout manager and NewsPicAdapter are built on each bind, so a recycled
                // holder shows only this article's pictures.
                LinearLayoutManager manager = new LinearLayoutManager(context);
                manager.setOrientation(LinearLayoutManager.HORIZONTAL);
                holder.recyclerView.setLayoutManager(manager);
                NewsPicAdapter adapter = new NewsPicAdapter(pics, context);
                holder.recyclerView.setAdapter(adapter);
                holder.recyclerView.setVisibility(View.VISIBLE);
            } else {
                holder.articleImage.setVisibility(View.VISIBLE);
                holder.recyclerView.setVisibility(View.GONE);
                Glide.with(context).load(article.getCover_photo()).asBitmap().placeholder(R.mipmap.ic_launcher).into(new TransformationUtils(holder.articleImage));
            }
        } else {
            holder.articleImage.setVisibility(View.GONE);
            holder.recyclerView.setVisibility(View.GONE);
        }
        // A zero count hides the label rather than showing "0评论".
        if (article.getCommentNumber() == 0) {
            holder.comment.setVisibility(View.GONE);
        } else {
            holder.comment.setVisibility(View.VISIBLE);
            holder.comment.setText(article.getCommentNumber() + "评论");
        }

        holder.time.setText(DateUtils.getTimeRange(article.getUpdatetime()));

        // Recolors the badge background drawable with the configured top icon color;
        // Color.parseColor throws IllegalArgumentException for a malformed color string.
        if (Constant.isConfiguration && Constant.config != null){
            GradientDrawable gradientDrawable = (GradientDrawable) holder.isTop.getBackground();
            gradientDrawable.setColor(Color.parseColor(Constant.content.getTop_icon_color()));
        }

        if (article.isTop())
            holder.isTop.setVisibility(View.VISIBLE);
        else
            holder.isTop.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return articles == null ? 0 : articles.size();
    }
}
