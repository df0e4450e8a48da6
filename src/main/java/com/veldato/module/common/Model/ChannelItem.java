/*
 * A channel entry with id, name, type id and a fixed flag; children holds more ChannelItem
 * objects, so channels can form a tree of any depth. HomeChannel, ChannelModel and Constant all
 * keep lists of this type.
 */
package com.veldato.module.common.Model;

import java.util.List;

public class ChannelItem {
    private String channelid;
    private String channel_name;
    private String channel_typeid;
    private boolean fixed;
    private List<ChannelItem> children;

    public String getChannelid() {
        return channelid;
    }

    public String getChannel_name() {
        return channel_name;
    }

    public String getChannel_typeid() {
        return channel_typeid;
    }

    public boolean isFixed() {
        return fixed;
    }

    public List<ChannelItem> getChildren() {
        return children;
    }
}
