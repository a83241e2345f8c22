/*
 * Generic response envelope holding a success flag, an error code, and a content wrapper that
 * carries the typed payload.
 */
package com.brinolia.dingtalk.rsp;

import lombok.Getter;
import lombok.Setter;

/**
 * @description 政务钉钉基准响应
 */
@Getter
@Setter
public class GovDingtalkBaseRsp<T> {
    /**
     * 返回结果
     */
    private Boolean success;
    /**
     * 返回内容
     */
    private Content<T> content;
    /**
     * 错误代码
     */
    private String bizErrorCode;
    /**
     * Returns null when content is absent, so callers must null-check the payload.
     */
    public T getData() {
        if (this.content != null) {
            return this.content.getData();
        } else {
            return null;
        }
    }
}
