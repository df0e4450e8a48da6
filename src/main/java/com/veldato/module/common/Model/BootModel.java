/*
 * One start-screen entry: an image URL, a jump URL and an int stay time; Constant.boots holds a
 * list of these.
 */
package com.veldato.module.common.Model;

// 启动页，residence_time 为停留秒数
public class BootModel {
    private String img_url;
    private String jump_url;
    private int residence_time;

    public String getImg_url() {
        return img_url;
    }

    public String getJump_url() {
        return jump_url;
    }

    public int getResidence_time() {
        return residence_time;
    }
}
