/*
 * Wraps one collected item: it holds three target fields, an Article, a DemandModel and a
 * LiveItem, and the reader uses type to choose which getter to call.
 */
package com.veldato.module.common.Model;

// type：1 文章，2 点播，3 直播
public class MyCollectItem {
    private int type;
    private Article newsArticleVo;
    private DemandModel onDemandVideoVo;
    private LiveItem liveBroadcastVo;

    public int getType() {
        return type;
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
