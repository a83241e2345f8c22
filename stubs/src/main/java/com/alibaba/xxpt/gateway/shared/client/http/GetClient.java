/*
 * 替身：zwdd-sdk-java 的 GetClient，参数放在查询串里。
 */
package com.alibaba.xxpt.gateway.shared.client.http;

import org.apache.http.client.methods.CloseableHttpResponse;

public class GetClient extends ApiClient {
    GetClient(ExecutableClient client, String path) {
        super(client, path);
    }

    public String get() {
        return sendForBody("GET");
    }

    /**
     * 返回未读取的响应，由调用方读取内容（如下载媒体）
     */
    public CloseableHttpResponse getB() {
        return send("GET");
    }
}
