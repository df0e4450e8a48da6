/*
 * Wraps a server reply as status, errormsg and a typed result. parse builds its own Gson and reads
 * the body into AppResult.class, while RequestUtils parses with a type token instead.
 */
package com.veldato.module.common.base;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

// 服务端统一返回：{"status":true,"errormsg":"","result":...}
public class AppResult<T> {
    private boolean status;
    private String errormsg;
    private T result;

    /** 解析应答体；不是 AppResult（错误页、空内容）时为 null。 */
    public static AppResult parse(String body) {
        try {
            // Read through the bare class, result is filled as Gson's generic Object mapping, so a
            // JSON object becomes a map and a number becomes a double.
            return new Gson().fromJson(body, AppResult.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public boolean isStatus() {
        return status;
    }

    public String getErrormsg() {
        return errormsg;
    }

    public T getResult() {
        return result;
    }
}
