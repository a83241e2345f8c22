/*
 * Mutable request holding a trace ID, a frequency, and report, collect and push periods; Lombok
 * generates its accessors.
 */
package com.brinolia.dingtalk.req;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TraceReq extends TraceBaseReq {
    private String traceId;
    private String frequency;
    private Integer reportPeriod;
    private Integer collectPeriod;
    private Integer pushPeriod;
}
