/*
 * Nests the reply as code, then data, then aqi, so the PM2.5 reading is reached by
 * getData().getAqi().getPm25().
 */
package com.veldato.module.common.Model;

// 天气服务 aqi 接口的返回
public class AirQualityBean {
    private int code;
    private Data data;

    public int getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private Aqi aqi;

        public Aqi getAqi() {
            return aqi;
        }

        public static class Aqi {
            /**
             * Kept as a String, so any numeric use needs parsing by the caller.
             */
            private String pm25;

            public String getPm25() {
                return pm25;
            }
        }
    }
}
