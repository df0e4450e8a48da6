package com.veldato.module.common.base;

// 服务端统一返回：{"status":true,"errormsg":"","result":...}
public class AppResult<T> {
    private boolean status;
    private String errormsg;
    private T result;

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
