package com.brinolia.dingtalk;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.extra.spring.SpringUtil;
import com.alibaba.xxpt.gateway.standin.GatewayServer;
import com.brinolia.dingtalk.req.TraceQueryReq;
import com.brinolia.dingtalk.req.TraceReq;
import com.brinolia.dingtalk.rsp.TraceQueryRsp;
import com.brinolia.exception.GetResultException;
import com.brinolia.exception.ParameterInvalidException;
import com.sun.net.httpserver.HttpsServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class GovDingtalkTest {
    private static final String APP_KEY = "test-key";
    private static final String APP_SECRET = "test-secret";
    private static HttpsServer gateway;
    private static String domain;

    @BeforeAll
    static void startGateway() throws Exception {
        gateway = GatewayServer.start(0, APP_KEY, APP_SECRET);
        domain = "localhost:" + gateway.getAddress().getPort();
    }

    @AfterAll
    static void stopGateway() {
        gateway.stop(0);
    }

    private static GovDingtalk dingtalk(String appSecret) {
        return new GovDingtalk(APP_KEY, appSecret, domain).withCache(new GovDingtalkExample.MemoryCache());
    }

    private static TraceReq trace(String traceId) {
        TraceReq req = new TraceReq();
        req.setTenantId(196729L);
        req.setUserId(10001L);
        req.setAppName("test");
        req.setTraceId(traceId);
        return req;
    }

    @Test
    void accessTokenIsFetchedThenServedFromCache() {
        GovDingtalk dingtalk = dingtalk(APP_SECRET);
        String accessToken = dingtalk.getAccessToken();
        assertNotNull(accessToken);
        assertEquals(accessToken, dingtalk.getAccessToken());
    }

    @Test
    void jsApiToken() {
        GovDingtalk dingtalk = dingtalk(APP_SECRET);
        String jsApiToken = dingtalk.getJsApiAccessToken();
        assertNotNull(jsApiToken);
        assertNotEquals(dingtalk.getAccessToken(), jsApiToken);
    }

    @Test
    void userInfoByAuthCode() {
        assertEquals("张三", dingtalk(APP_SECRET).getUserInfo("authcode-zhangsan").getLastName());
    }

    @Test
    void traceLifecycle() {
        GovDingtalk dingtalk = dingtalk(APP_SECRET);
        TraceReq req = trace(null);
        req.setTraceId(dingtalk.generateTraceIdByIsv(req));
        assertNotNull(req.getTraceId());
        assertTrue(dingtalk.startTraceCollectByIsv(req));
        assertEquals(req.getTraceId(), dingtalk.getCollectingTraceId(req));
        assertTrue(dingtalk.stopTraceCollectByIsv(req));
        TraceQueryReq query = BeanUtil.copyProperties(req, TraceQueryReq.class);
        query.setStartTime(0L);
        query.setEndTime(System.currentTimeMillis());
        List<TraceQueryRsp> points = dingtalk.queryUserTraceByIsv(query);
        assertEquals("start", points.get(0).getType());
        assertEquals("stop", points.get(1).getType());
    }

    @Test
    void mediaDownload() throws Exception {
        try (InputStream media = dingtalk(APP_SECRET).getMediaDownload("sample.png")) {
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/gateway/media/sample.png")), IoUtil.readBytes(media));
        }
    }

    @Test
    void springBeanRedisCacheIsUsedWithoutWithCache() {
        GovDingtalkExample.MemoryCache cache = new GovDingtalkExample.MemoryCache();
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(SpringUtil.class)) {
            SpringUtil.registerBean("redisCache", cache);
            String accessToken = new GovDingtalk(APP_KEY, APP_SECRET, domain).getAccessToken();
            assertEquals(accessToken, cache.getCacheAccessToken(APP_KEY + "@AccessToken"));
        }
    }

    @Test
    void errorPaths() {
        assertThrows(ParameterInvalidException.class, () -> new GovDingtalk(APP_KEY, APP_SECRET, domain).getAccessToken());
        assertThrows(GetResultException.class, () -> dingtalk("wrong-secret").getAccessToken());
        assertThrows(GetResultException.class, () -> dingtalk(APP_SECRET).getUserInfo("unknown-code"));
        assertThrows(GetResultException.class, () -> dingtalk(APP_SECRET).startTraceCollectByIsv(trace("unknown-trace")));
    }
}
