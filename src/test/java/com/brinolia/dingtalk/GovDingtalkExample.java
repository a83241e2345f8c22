package com.brinolia.dingtalk;

import cn.hutool.cache.CacheUtil;
import cn.hutool.cache.impl.TimedCache;
import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.json.JSONUtil;
import com.brinolia.adaptor.CacheAdaptor;
import com.brinolia.dingtalk.req.TraceQueryReq;
import com.brinolia.dingtalk.req.TraceReq;
import com.brinolia.dingtalk.rsp.GetAccessTokenRsp;
import com.brinolia.dingtalk.rsp.UserInfoRsp;

import java.io.InputStream;

/**
 * @description 示例：像调用方一样使用GovDingtalk，参数：域名 appKey appSecret authCode mediaId（运行方法见README）
 */
public class GovDingtalkExample {

    /**
     * 内存缓存，token在expiresIn秒后过期
     */
    public static class MemoryCache implements CacheAdaptor<GetAccessTokenRsp> {
        private final TimedCache<String, String> cache = CacheUtil.newTimedCache(0);

        @Override
        public String getCacheAccessToken(String key) {
            return cache.get(key, false);
        }

        @Override
        public void cacheAccessToken(String key, GetAccessTokenRsp token) {
            cache.put(key, token.getAccessToken(), token.getExpiresIn() * 1000);
        }
    }

    public static void main(String[] args) throws Exception {
        GovDingtalk dingtalk = new GovDingtalk(args[1], args[2], args[0]).withCache(new MemoryCache());
        System.out.println("access token：" + dingtalk.getAccessToken());
        System.out.println("access token（缓存）：" + dingtalk.getAccessToken());
        System.out.println("JSAPI token：" + dingtalk.getJsApiAccessToken());
        UserInfoRsp user = dingtalk.getUserInfo(args[3]);
        System.out.println("用户：" + JSONUtil.toJsonStr(user));

        TraceReq trace = new TraceReq();
        trace.setTenantId(user.getRealmId());
        trace.setUserId(user.getAccountId());
        trace.setEmployeeCode(user.getEmployeeCode());
        trace.setAppName("example");
        trace.setTraceId(dingtalk.generateTraceIdByIsv(trace));
        System.out.println("轨迹ID：" + trace.getTraceId());
        System.out.println("开始采集：" + dingtalk.startTraceCollectByIsv(trace));
        System.out.println("正在采集的轨迹ID：" + dingtalk.getCollectingTraceId(trace));
        System.out.println("停止采集：" + dingtalk.stopTraceCollectByIsv(trace));
        TraceQueryReq query = BeanUtil.copyProperties(trace, TraceQueryReq.class);
        query.setStartTime(0L);
        query.setEndTime(System.currentTimeMillis());
        System.out.println("轨迹点：" + JSONUtil.toJsonStr(dingtalk.queryUserTraceByIsv(query)));

        try (InputStream media = dingtalk.getMediaDownload(args[4])) {
            System.out.println("媒体文件字节数：" + IoUtil.readBytes(media).length);
        }
    }
}
