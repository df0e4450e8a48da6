/*
 * One page of the home feed: banner slides, special topics, articles in top_list and in
 * article_list, and hasMore, which tells the caller whether another page can be requested.
 */
package com.veldato.module.common.Model;

import java.util.List;

public class HomeData {
    private List<Banner> banner_list;
    private List<SpecialTopic> special_list;
    private List<Article> top_list;
    private List<Article> article_list;
    private boolean hasMore;

    public List<Banner> getBanner_list() {
        return banner_list;
    }

    public List<SpecialTopic> getSpecial_list() {
        return special_list;
    }

    public List<Article> getTop_list() {
        return top_list;
    }

    public List<Article> getArticle_list() {
        return article_list;
    }

    public boolean isHasMore() {
        return hasMore;
    }
}
