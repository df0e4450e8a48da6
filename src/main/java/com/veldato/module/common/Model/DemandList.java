/*
 * An on-demand video listing split into topList and normalList of DemandModel, the same shape as
 * Comment and LiveModel.
 */
package com.veldato.module.common.Model;

import java.util.List;

public class DemandList {
    private List<DemandModel> topList;
    private List<DemandModel> normalList;

    public List<DemandModel> getTopList() {
        return topList;
    }

    public List<DemandModel> getNormalList() {
        return normalList;
    }
}
