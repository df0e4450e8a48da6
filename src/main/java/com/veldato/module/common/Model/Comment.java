/*
 * Splits a comment listing into topList and normalList, both of CommentItem, which a reader
 * handles as two lists.
 */
package com.veldato.module.common.Model;

import java.util.List;

public class Comment {
    private List<CommentItem> topList;
    private List<CommentItem> normalList;

    public List<CommentItem> getTopList() {
        return topList;
    }

    public List<CommentItem> getNormalList() {
        return normalList;
    }
}
