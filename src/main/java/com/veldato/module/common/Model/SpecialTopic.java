/*
 * Holds one special topic record as a plain serializable bean. Each private field has a matching
 * public getter and setter that store and return the value unchanged. There is no validation, and
 * no defaults beyond Java's zero, false and null.
 */
package com.veldato.module.common.Model;

import java.io.Serializable;

/**
 * Implementing Serializable lets instances be written with standard Java object serialization.
 * Every field is non-transient, so all of them take part, and the Object-typed fields must hold
 * serializable values for writing to succeed.
 */
public class SpecialTopic implements Serializable{
    private String specialid;
    private String special_name;
    private String special_head_url;
    private String channelid;
    private int state;
    /**
     * expiry_date_start and expiry_date_end are plain long numbers. Nothing here checks that start
     * comes before end or fixes their unit, so callers must keep the pair consistent.
     */
    private long expiry_date_start;
    private long expiry_date_end;
    private int sort;
    private long createtime;
    private long updatetime;
    /**
     * Because deleteflag is a boolean, its getter uses the JavaBean isXxx form, isDeleteflag,
     * rather than getDeleteflag.
     */
    private boolean deleteflag;
    private String compid;
    private int article_number;
    private Object channel_name;  //栏目名称
    /**
     * showState, desc and oreder, like channel_name, are typed as Object, so they accept any
     * value, including strings, numbers or null. Callers must check or cast what the getters
     * return.
     */
    private Object showState;
    private Object desc;
    private Object oreder;

    public String getSpecialid() {
        return specialid;
    }

    public void setSpecialid(String specialid) {
        this.specialid = specialid;
    }

    public String getSpecial_name() {
        return special_name;
    }

    public void setSpecial_name(String special_name) {
        this.special_name = special_name;
    }

    public String getSpecial_head_url() {
        return special_head_url;
    }

    public void setSpecial_head_url(String special_head_url) {
        this.special_head_url = special_head_url;
    }

    public String getChannelid() {
        return channelid;
    }

    public void setChannelid(String channelid) {
        this.channelid = channelid;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getExpiry_date_start() {
        return expiry_date_start;
    }

    public void setExpiry_date_start(long expiry_date_start) {
        this.expiry_date_start = expiry_date_start;
    }

    public long getExpiry_date_end() {
        return expiry_date_end;
    }

    public void setExpiry_date_end(long expiry_date_end) {
        this.expiry_date_end = expiry_date_end;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public long getCreatetime() {
        return createtime;
    }

    public void setCreatetime(long createtime) {
        this.createtime = createtime;
    }

    public long getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(long updatetime) {
        this.updatetime = updatetime;
    }

    public boolean isDeleteflag() {
        return deleteflag;
    }

    public void setDeleteflag(boolean deleteflag) {
        this.deleteflag = deleteflag;
    }

    public String getCompid() {
        return compid;
    }

    public void setCompid(String compid) {
        this.compid = compid;
    }

    public int getArticle_number() {
        return article_number;
    }

    public void setArticle_number(int article_number) {
        this.article_number = article_number;
    }

    public Object getChannel_name() {
        return channel_name;
    }

    public void setChannel_name(Object channel_name) {
        this.channel_name = channel_name;
    }

    public Object getShowState() {
        return showState;
    }

    public void setShowState(Object showState) {
        this.showState = showState;
    }

    public Object getDesc() {
        return desc;
    }

    public void setDesc(Object desc) {
        this.desc = desc;
    }

    public Object getOreder() {
        return oreder;
    }

    public void setOreder(Object oreder) {
        this.oreder = oreder;
    }

}
