package com.brinolia.dingtalk.req;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TraceBaseReq extends GovDingtalkBaseReq {
    private Long tenantId;
    private Long userId;
    private String employeeCode;
    /**
     * 服务点名称,spc申请时的服务点名
     */
    private String appName;
}
