/*
 * Carries one advert's title, background URL and jump URL as read-only strings, with no setters.
 */
package com.veldato.module.common.Model;

public class Advertise {
    private String title;
    private String bg_url;
    private String jump_url;

    public String getTitle() {
        return title;
    }

    public String getBg_url() {
        return bg_url;
    }

    public String getJump_url() {
        return jump_url;
    }
}
