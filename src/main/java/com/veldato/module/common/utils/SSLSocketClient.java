/*
 * Supplies the HTTPS settings for an HTTP client: the platform's default SSL socket factory, which
 * does standard certificate checks, and OkHttp's standard hostname verifier.
 */
package com.veldato.module.common.utils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.internal.tls.OkHostnameVerifier;

// HTTPS 设置：系统默认的证书校验与 OkHttp 的主机名校验
public class SSLSocketClient {

    public static SSLSocketFactory getSSLSocketFactory() {
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    public static HostnameVerifier getHostnameVerifier() {
        return OkHostnameVerifier.INSTANCE;
    }
}
