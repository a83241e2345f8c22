package com.brinolia.dingtalk.rsp;

import lombok.Getter;
import lombok.Setter;

/**
 * @description 轨迹点
 */
@Getter
@Setter
public class TraceQueryRsp {
    private String type;
    private String address;
    private Double latitude;
    private Double longitude;
    private Integer status;
    private Integer accuracy;
    private String time;
    private Long timestamp;
    private String extras;
}
