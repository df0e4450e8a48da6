/*
 * Models the configuration as a tree: two app ids at the top and a BaseConfiguration with four
 * sections, Frame for the main frame's images and colour, Content for two icon colours, Menu for
 * seven MenuItem tabs, and LoginPageBean for the login screen. Every level offers getters only.
 * Object fields default to null, so a caller walking from config down to a Frame value has to
 * check each level.
 */
package com.veldato.module.common.Model;

// getConfig 返回的界面配置
public class Config {
    private String weixinAppID;
    private String qqAPPID;
    /**
     * The nested object holding all screen sections; the two id strings sit beside it at the top
     * level.
     */
    private BaseConfiguration baseConfiguration;

    public String getWeixinAppID() {
        return weixinAppID;
    }

    public String getQqAPPID() {
        return qqAPPID;
    }

    public BaseConfiguration getBaseConfiguration() {
        return baseConfiguration;
    }

    /**
     * Static nested classes need no outer instance, which is what lets Constant declare fields of
     * type Config.BaseConfiguration.Frame and Config.BaseConfiguration.Content directly.
     */
    public static class BaseConfiguration {
        private Frame frame;
        private Content content;
        private Menu menu;
        /**
         * loginPage uses the top-level LoginPageBean type, not a class nested here like the other
         * three sections.
         */
        private LoginPageBean loginPage;

        public Frame getFrame() {
            return frame;
        }

        public Content getContent() {
            return content;
        }

        public Menu getMenu() {
            return menu;
        }

        public LoginPageBean getLoginPage() {
            return loginPage;
        }

        /**
         * Image URLs and a colour for the main frame; channel_select_color is a string too, so
         * converting it to a colour value happens in the caller.
         */
        public static class Frame {
            private String top_bg_url;
            private String bg_logo_url;
            private String center_bg_url;
            private String icon_select_url;
            private String search_icon;
            private String channel_select_color;

            public String getTop_bg_url() {
                return top_bg_url;
            }

            public String getBg_logo_url() {
                return bg_logo_url;
            }

            public String getCenter_bg_url() {
                return center_bg_url;
            }

            public String getIcon_select_url() {
                return icon_select_url;
            }

            public String getSearch_icon() {
                return search_icon;
            }

            public String getChannel_select_color() {
                return channel_select_color;
            }
        }

        /**
         * Two colour strings, one for the top marker and one for the special marker, left
         * unparsed.
         */
        public static class Content {
            private String top_icon_color;
            private String special_icon_color;

            public String getTop_icon_color() {
                return top_icon_color;
            }

            public String getSpecial_icon_color() {
                return special_icon_color;
            }
        }

        /**
         * Seven fixed MenuItem fields rather than a list, so adding a tab means adding a field and
         * getter here as well as reading it wherever tabs are built.
         */
        public static class Menu {
            private MenuItem news;
            private MenuItem liveBroadcast;
            private MenuItem onDemand;
            private MenuItem service;
            private MenuItem interaction;
            private MenuItem e_commerce;
            private MenuItem personalCenter;

            public MenuItem getNews() {
                return news;
            }

            public MenuItem getLiveBroadcast() {
                return liveBroadcast;
            }

            public MenuItem getOnDemand() {
                return onDemand;
            }

            public MenuItem getService() {
                return service;
            }

            public MenuItem getInteraction() {
                return interaction;
            }

            public MenuItem getE_commerce() {
                return e_commerce;
            }

            public MenuItem getPersonalCenter() {
                return personalCenter;
            }
        }
    }
}
