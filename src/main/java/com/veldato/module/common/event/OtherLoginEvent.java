package com.veldato.module.common.event;

// 第三方登录完成
public class OtherLoginEvent {
}
