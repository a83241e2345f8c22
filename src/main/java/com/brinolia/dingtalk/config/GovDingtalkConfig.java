package com.brinolia.dingtalk.config;

/**
 * @description 政务钉钉统一配置
 */
public class GovDingtalkConfig {

}
