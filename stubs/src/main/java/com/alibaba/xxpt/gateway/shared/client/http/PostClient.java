/*
 * 替身：zwdd-sdk-java 的 PostClient，参数表单编码放在请求体里。
 */
package com.alibaba.xxpt.gateway.shared.client.http;

public class PostClient extends ApiClient {
    PostClient(ExecutableClient client, String path) {
        super(client, path);
    }

    public String post() {
        return sendForBody("POST");
    }
}
