package com.veldato.module.common.net.listener;

// 请求回调，均在主线程执行：成功时收到 result 的 JSON，失败时收到提示文字
public interface DisposeDataListener {
    void onSuccess(String responseObj);

    void onFailure(String reasonObj);
}
