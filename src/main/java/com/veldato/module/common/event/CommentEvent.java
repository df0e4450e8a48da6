package com.veldato.module.common.event;

// 评论已提交，等待审核
public class CommentEvent {
}
