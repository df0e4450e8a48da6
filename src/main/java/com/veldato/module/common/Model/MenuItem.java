/*
 * One menu tab: a name, icon and selected-icon URLs, and isuse, whose getter is isIsuse because
 * the field name already starts with is.
 */
package com.veldato.module.common.Model;

public class MenuItem {
    private String name;
    private String icon;
    private String icon_select;
    private boolean isuse;

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getIcon_select() {
        return icon_select;
    }

    public boolean isIsuse() {
        return isuse;
    }
}
