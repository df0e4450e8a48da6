/*
 * Describes one live broadcast: id, name, live URL, head image, comment, like and play counts, a
 * create time, an expiry_date_start to expiry_date_end window, a top flag, four allow_* flags and
 * the per-user like and collect state. Like DemandModel it implements Serializable with only
 * String and primitive fields. It has setters for likeNumber, count_play and the two state flags,
 * so those can be changed in place, while everything else is read-only.
 */
package com.veldato.module.common.Model;

import java.io.Serializable;

public class LiveItem implements Serializable {
    private String liveid;
    private String live_name;
    private String live_url;
    private String live_head_url;
    private int commentNumber;
    private int likeNumber;
    private int count_play;
    private long createtime;
    /**
     * The window bounds are longs like createtime; this class only stores them and makes no
     * comparison with the current time.
     */
    private long expiry_date_start;
    private long expiry_date_end;
    private boolean top;
    private boolean allow_like;
    private boolean allow_comment;
    private boolean allow_collect;
    private boolean allow_share;
    private boolean whetherLike;
    private boolean whetherCollect;

    public String getLiveid() {
        return liveid;
    }

    public String getLive_name() {
        return live_name;
    }

    public String getLive_url() {
        return live_url;
    }

    public String getLive_head_url() {
        return live_head_url;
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

    public long getCreatetime() {
        return createtime;
    }

    public long getExpiry_date_start() {
        return expiry_date_start;
    }

    public long getExpiry_date_end() {
        return expiry_date_end;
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
     * Changes only the count; a like toggle must also call setWhetherLike so the flag and the
     * number agree.
     */
    public void setLikeNumber(int likeNumber) {
        this.likeNumber = likeNumber;
    }

    /**
     * Unlike DemandModel, count_play has a setter here, so a play count can be raised on an
     * existing live item without reloading it.
     */
    public void setCount_play(int count_play) {
        this.count_play = count_play;
    }

    public void setWhetherLike(boolean whetherLike) {
        this.whetherLike = whetherLike;
    }

    public void setWhetherCollect(boolean whetherCollect) {
        this.whetherCollect = whetherCollect;
    }
}
