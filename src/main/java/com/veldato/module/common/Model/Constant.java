/*
 * Holds process-wide static state: final keys and page addresses, plus mutable fields that are
 * reassigned at run time and read directly by other classes.
 */
package com.veldato.module.common.Model;

import java.util.ArrayList;
import java.util.List;

// 全局常量与运行时状态（登录用户、配置、频道）
public class Constant {
    /**
     * Not final, because BaseApplication replaces it at start with a saved value when that value
     * is non-empty.
     */
    public static String URL = "http://app.example/";
    public static final String appKey = "app-1";
    /**
     * RequestUtils sends this as the token header on each request it builds; it starts as an empty
     * string.
     */
    public static String usertoken = "";
    public static boolean isConfiguration = true;
    public static final String shareURL = "http://app.example/static/page/share";
    public static final String ecomUrl = "http://app.example/static/page/ecom";
    public static final String topickey = "topic";
    public static String titleColor = "#FFFFFF";
    public static String WEICHAT_APPID;
    public static String QQ_appid;
    public static String CITYID;
    public static User user;
    public static Config config;
    public static Config.BaseConfiguration.Frame frame;
    public static Config.BaseConfiguration.Content content;
    public static List<BootModel> boots;
    /**
     * homeChannel and demandChannel start as empty lists, while homeChildItems, demandChildItems
     * and the other object fields start as null.
     */
    public static List<ChannelItem> homeChannel = new ArrayList<ChannelItem>();
    public static List<ChannelItem> demandChannel = new ArrayList<ChannelItem>();
    public static List<ChannelItem> homeChildItems;
    public static List<ChannelItem> demandChildItems;
}
