package com.veldato.module.common.event;

// 首页频道已更新
public class HomeChannelEvent {
}
