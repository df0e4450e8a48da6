/*
 * Wraps one ChannelItem; the constructor keeps the reference it is given, so listeners share that
 * same object rather than a copy.
 */
package com.veldato.module.common.event;

import com.veldato.module.common.Model.ChannelItem;

// 频道管理中点选了一个频道
public class ChannelEvent {
    private ChannelItem channelItem;

    public ChannelEvent(ChannelItem channelItem) {
        this.channelItem = channelItem;
    }

    public ChannelItem getChannelItem() {
        return channelItem;
    }
}
