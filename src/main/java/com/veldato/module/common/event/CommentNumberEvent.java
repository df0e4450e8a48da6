/*
 * Carries a single int comment count, fixed at construction with no setter.
 */
package com.veldato.module.common.event;

// 评论条数
public class CommentNumberEvent {
    private int size;

    public CommentNumberEvent(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }
}
