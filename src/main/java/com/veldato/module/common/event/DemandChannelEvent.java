package com.veldato.module.common.event;

// 点播频道已更新
public class DemandChannelEvent {
}
