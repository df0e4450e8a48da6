/*
 * Groups channels under one channel type: its id and display name plus the ChannelItem list, whose
 * entries also carry their own channel_typeid.
 */
package com.veldato.module.common.Model;

import java.util.List;

public class ChannelModel {
    private String channel_typeid;
    private String channel_type_name;
    private List<ChannelItem> channel_list;

    public String getChannel_typeid() {
        return channel_typeid;
    }

    public String getChannel_type_name() {
        return channel_type_name;
    }

    public List<ChannelItem> getChannel_list() {
        return channel_list;
    }
}
