/*
 * One of the user's own comments: its id, text and createtime, plus the commented target wrapped
 * as in MyCollectItem, where type chooses among the Article, DemandModel and LiveItem getters.
 */
package com.veldato.module.common.Model;

// type：1 文章，2 点播，3 直播
public class MyCommentItem {
    private int type;
    private String commentid;
    private String comment_content;
    /**
     * This is the comment's own time, separate from the updatetime or createtime carried by the
     * wrapped target.
     */
    private long createtime;
    private Article newsArticleVo;
    private DemandModel onDemandVideoVo;
    private LiveItem liveBroadcastVo;

    public int getType() {
        return type;
    }

    public String getCommentid() {
        return commentid;
    }

    public String getComment_content() {
        return comment_content;
    }

    public long getCreatetime() {
        return createtime;
    }

    public Article getNewsArticleVo() {
        return newsArticleVo;
    }

    public DemandModel getOnDemandVideoVo() {
        return onDemandVideoVo;
    }

    public LiveItem getLiveBroadcastVo() {
        return liveBroadcastVo;
    }
}
