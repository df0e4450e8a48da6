/*
 * One displayed comment: author nickname, avatar URL, the comment text and audit_time as a long,
 * the only time field here.
 */
package com.veldato.module.common.Model;

public class CommentItem {
    private String user_nickname;
    private String user_head_url;
    private String comment_content;
    private long audit_time;

    public String getUser_nickname() {
        return user_nickname;
    }

    public String getUser_head_url() {
        return user_head_url;
    }

    public String getComment_content() {
        return comment_content;
    }

    public long getAudit_time() {
        return audit_time;
    }
}
