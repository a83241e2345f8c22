package com.brinolia.dingtalk.rsp;

import lombok.Getter;
import lombok.Setter;

/**
 * @description 钉钉免登用户信息
 */
@Getter
@Setter
public class UserInfoRsp {
    private Long accountId;
    private String account;
    private String lastName;
    private String employeeCode;
    private Long realmId;
    private String realmName;
}
