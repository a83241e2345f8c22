/*
 * 替身：浙政钉网关 SDK（zwdd-sdk-java）的 ExecutableClient。该 SDK 不在 Maven Central 上，
 * 这里只写 GovDingtalk 调用到的成员，用 Apache HttpClient 真实发出请求：
 * protocal://domainName + 接口路径，带上 accessKey 和用 secretKey 计算的 HMAC-SHA256 签名，由网关校验。
 */
package com.alibaba.xxpt.gateway.shared.client.http;

import cn.hutool.crypto.SecureUtil;
import lombok.Setter;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

@Setter
public class ExecutableClient {
    public static final String ACCESS_KEY_HEADER = "X-Access-Key";
    public static final String SIGNATURE_HEADER = "X-Signature";

    private static final ExecutableClient INSTANCE = new ExecutableClient();

    String accessKey;
    String secretKey;
    String domainName;
    String protocal;
    CloseableHttpClient httpClient;

    public static ExecutableClient getInstance() {
        return INSTANCE;
    }

    public void init() {
        if (httpClient == null) {
            httpClient = HttpClients.createDefault();
        }
    }

    public GetClient newGetClient(String path) {
        return new GetClient(this, path);
    }

    public PostClient newPostClient(String path) {
        return new PostClient(this, path);
    }

    /**
     * 签名：HMAC-SHA256(secretKey, 请求方法 \n 接口路径 \n 编码后的参数串)，Base64
     */
    public static String sign(String secretKey, String method, String path, String params) {
        return SecureUtil.hmacSha256(secretKey).digestBase64(method + "\n" + path + "\n" + params, false);
    }
}
