package com.brinolia.dingtalk.req;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TraceQueryReq extends TraceBaseReq {
    private String traceId;
    /**
     * 开始、结束时间（毫秒时间戳）
     */
    private Long startTime;
    private Long endTime;
}
