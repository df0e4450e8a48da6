/*
 * Describes one news article: id, title, cover, page URL, comment and like counts, update time, a
 * top flag, four allow_* flags and two per-user state flags. HomeData lists it, and MyCollectItem
 * and MyCommentItem wrap it. Unlike DemandModel and LiveItem it has no setters, so its counts and
 * flags cannot be changed on an existing object.
 */
package com.veldato.module.common.Model;

public class Article {
    private String articleid;
    private String title;
    private String cover_photo;
    private String article_url;
    private int commentNumber;
    private int likeNumber;
    private long updatetime;
    private boolean top;
    /**
     * The allow_* flags gate the like, comment, collect and share actions; they are separate from
     * whetherLike and whetherCollect, which hold the state of the like and collect actions.
     */
    private boolean allow_like;
    private boolean allow_comment;
    private boolean allow_collect;
    private boolean allow_share;
    private boolean whetherLike;
    private boolean whetherCollect;

    public String getArticleid() {
        return articleid;
    }

    public String getTitle() {
        return title;
    }

    public String getCover_photo() {
        return cover_photo;
    }

    public String getArticle_url() {
        return article_url;
    }

    public int getCommentNumber() {
        return commentNumber;
    }

    public int getLikeNumber() {
        return likeNumber;
    }

    public long getUpdatetime() {
        return updatetime;
    }

    public boolean isTop() {
        return top;
    }

    public boolean isAllow_like() {
        return allow_like;
    }

    public boolean isAllow_comment() {
        return allow_comment;
    }

    public boolean isAllow_collect() {
        return allow_collect;
    }

    public boolean isAllow_share() {
        return allow_share;
    }

    public boolean isWhetherLike() {
        return whetherLike;
    }

    public boolean isWhetherCollect() {
        return whetherCollect;
    }
}
