/*
 * Models the multi-day forecast reply as code and data, where data holds a list of ForecastBean
 * entries with day and night temperatures as strings.
 */
package com.veldato.module.common.Model;

import java.util.List;

// 天气服务 forecast15days 接口的返回
public class WeatherDataBean {
    private int code;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /**
         * ForecastBean has no date field, so each entry's day is known only by its position in
         * this list.
         */
        private List<ForecastBean> forecast;

        public List<ForecastBean> getForecast() {
            return forecast;
        }

        public static class ForecastBean {
            private String tempDay;
            private String tempNight;

            public String getTempDay() {
                return tempDay;
            }

            public String getTempNight() {
                return tempNight;
            }
        }
    }
}
