/*
 * One banner entry as listed in HomeData.banner_list, with a display name, an image URL and two
 * target ids; jump_type is a plain int, and which id a tap uses depends on its value.
 */
package com.veldato.module.common.Model;

// jump_type：1 打开文章，2 打开专题
public class Banner {
    private int jump_type;
    private String articleid;
    private String specialid;
    private String chart_name;
    private String chart_head_url;

    public int getJump_type() {
        return jump_type;
    }

    public String getArticleid() {
        return articleid;
    }

    public String getSpecialid() {
        return specialid;
    }

    public String getChart_name() {
        return chart_name;
    }

    public String getChart_head_url() {
        return chart_head_url;
    }
}
