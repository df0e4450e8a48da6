/*
 * Describes one on-demand video: id, title, cover, play URL, comment, like and play counts, update
 * time, a top flag, four allow_* flags and the per-user like and collect state. It implements
 * Serializable, and every field is a String or a primitive, so default Java serialization covers
 * the whole object. Unlike Article it has setters for likeNumber and the two state flags, so those
 * can be changed on an existing object; commentNumber and count_play have no setter.
 */
package com.veldato.module.common.Model;

import java.io.Serializable;

public class DemandModel implements Serializable {
    private String videoid;
    private String title;
    private String cover_photo;
    private String play_url;
    private int commentNumber;
    private int likeNumber;
    /**
     * Play count as an int; there is no setter for it here, unlike LiveItem.
     */
    private int count_play;
    private long updatetime;
    private boolean top;
    private boolean allow_like;
    private boolean allow_comment;
    private boolean allow_collect;
    private boolean allow_share;
    private boolean whetherLike;
    private boolean whetherCollect;

    public String getVideoid() {
        return videoid;
    }

    public String getTitle() {
        return title;
    }

    public String getCover_photo() {
        return cover_photo;
    }

    public String getPlay_url() {
        return play_url;
    }

    public int getCommentNumber() {
        return commentNumber;
    }

    public int getLikeNumber() {
        return likeNumber;
    }

    public int getCount_play() {
        return count_play;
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

    /**
     * Sets only the count; whetherLike is untouched, so a like toggle has to call both this and
     * setWhetherLike to keep them in step.
     */
    public void setLikeNumber(int likeNumber) {
        this.likeNumber = likeNumber;
    }

    public void setWhetherLike(boolean whetherLike) {
        this.whetherLike = whetherLike;
    }

    public void setWhetherCollect(boolean whetherCollect) {
        this.whetherCollect = whetherCollect;
    }
}
