/*
 * A live listing split into topList and normalList of LiveItem, the same shape as DemandList.
 */
package com.veldato.module.common.Model;

import java.util.List;

public class LiveModel {
    private List<LiveItem> topList;
    private List<LiveItem> normalList;

    public List<LiveItem> getTopList() {
        return topList;
    }

    public List<LiveItem> getNormalList() {
        return normalList;
    }
}
