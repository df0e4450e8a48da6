package com.veldato.module.common.event;

// 网络请求失败
public class NetworkEvent {
}
