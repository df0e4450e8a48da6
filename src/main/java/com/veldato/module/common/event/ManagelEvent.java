/*
 * Pairs an action string with a target id, both set once in the constructor and read-only
 * afterwards; the constructor accepts any string for either.
 */
package com.veldato.module.common.event;

// 点赞/收藏操作成功：action 为 like、unlike、collect、uncollect，id 为目标 id
public class ManagelEvent {
    private String action;
    private String id;

    public ManagelEvent(String action, String id) {
        this.action = action;
        this.id = id;
    }

    public String getAction() {
        return action;
    }

    public String getId() {
        return id;
    }
}
