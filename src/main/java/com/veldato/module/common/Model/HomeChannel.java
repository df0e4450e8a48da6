/*
 * A home channel setup as three ChannelItem lists: channels in use that are fixed, channels in use
 * that are not fixed, and a subscribe list.
 */
package com.veldato.module.common.Model;

import java.util.List;

public class HomeChannel {
    private List<ChannelItem> using_FixedChannel;
    private List<ChannelItem> using_NotFixedChannel;
    private List<ChannelItem> subscribeList;

    public List<ChannelItem> getUsing_FixedChannel() {
        return using_FixedChannel;
    }

    public List<ChannelItem> getUsing_NotFixedChannel() {
        return using_NotFixedChannel;
    }

    public List<ChannelItem> getSubscribeList() {
        return subscribeList;
    }
}
