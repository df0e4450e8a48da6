/*
 * Models the current-conditions reply as code, then data, then condition; the temperature is
 * reached by getData().getCondition().getTemp(), and temp, condition and conditionId are all
 * strings.
 */
package com.veldato.module.common.Model;

// 天气服务 condition 接口的返回
public class NowWeatherBean {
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
         * The field named condition here holds a ConditionBean object, which itself has a String
         * field also named condition.
         */
        private ConditionBean condition;

        public ConditionBean getCondition() {
            return condition;
        }

        public static class ConditionBean {
            private String temp;
            private String condition;
            private String conditionId;

            public String getTemp() {
                return temp;
            }

            public String getCondition() {
                return condition;
            }

            public String getConditionId() {
                return conditionId;
            }
        }
    }
}
