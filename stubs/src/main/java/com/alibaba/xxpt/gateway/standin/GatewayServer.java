/*
 * 替身：浙政钉开放平台网关（这里连不上真网关）。localhost 上的 HTTPS 服务，只应答 GovDingtalk 调用的接口，
 * 按请求和自己保存的 token、轨迹计算应答；用户在 stubs/gateway/users.json，媒体文件在 stubs/gateway/media/。
 * 用法：GatewayServer 端口 appKey appSecret（在仓库根目录运行）。
 */
package com.alibaba.xxpt.gateway.standin;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.alibaba.xxpt.gateway.shared.client.http.ExecutableClient;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.apache.http.ssl.SSLContexts;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class GatewayServer {
    private static final String HOME = "stubs/gateway/";
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private final String appKey;
    private final String appSecret;
    private final JSONObject users = JSONUtil.readJSONObject(new File(HOME + "users.json"), StandardCharsets.UTF_8);
    private final Set<String> accessTokens = new HashSet<>();
    /** 轨迹ID → tenantId、userId、collecting、points */
    private final Map<String, JSONObject> traces = new HashMap<>();

    private GatewayServer(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public static void main(String[] args) throws Exception {
        HttpsServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("浙政钉网关替身已启动：localhost:" + server.getAddress().getPort());
    }

    /** 端口为0时取一个空闲端口 */
    public static HttpsServer start(int port, String appKey, String appSecret) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContexts.custom()
                .loadKeyMaterial(new File(HOME + "localhost.p12"), KEYSTORE_PASSWORD, KEYSTORE_PASSWORD).build()));
        server.createContext("/", new GatewayServer(appKey, appSecret)::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String params = "GET".equals(method) ? StrUtil.nullToEmpty(exchange.getRequestURI().getRawQuery())
                : IoUtil.read(exchange.getRequestBody(), StandardCharsets.UTF_8);
        Map<String, String> p = HttpUtil.decodeParamMap(params, StandardCharsets.UTF_8);
        Headers headers = exchange.getRequestHeaders();
        File media = new File(HOME + "media", StrUtil.nullToEmpty(p.get("media_id")));
        int status = 200;
        byte[] body;
        if (!appKey.equals(headers.getFirst(ExecutableClient.ACCESS_KEY_HEADER)) || !ExecutableClient.sign(appSecret,
                method, path, params).equals(headers.getFirst(ExecutableClient.SIGNATURE_HEADER))) {
            body = fail("accessKey或签名不符").toString().getBytes(StandardCharsets.UTF_8);
        } else if ("/media/download".equals(path) && accessTokens.contains(p.get("access_token")) && media.isFile()) {
            body = FileUtil.readBytes(media);
        } else {
            status = "/media/download".equals(path) ? 404 : 200;
            JSONObject reply;
            try {
                reply = answer(path, p);
            } catch (RuntimeException e) {
                reply = fail(e.toString());
            }
            body = reply.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private JSONObject answer(String path, Map<String, String> p) {
        switch (path) {
            case "/gettoken.json":
                String accessToken = IdUtil.fastSimpleUUID();
                accessTokens.add(accessToken);
                return data(token(accessToken));
            case "/get_jsapi_token.json":
                return accessTokens.contains(p.get("accessToken")) ? data(token(IdUtil.fastSimpleUUID())) : fail("accessToken无效");
            case "/rpc/oauth2/dingtalk_app_user.json":
                JSONObject user = accessTokens.contains(p.get("access_token")) ? users.getJSONObject(p.get("auth_code")) : null;
                return user == null ? fail("access_token或auth_code无效") : data(user);
            case "/gbs/trace/generateTraceIdByIsv":
                String traceId = IdUtil.fastSimpleUUID();
                traces.put(traceId, new JSONObject().set("tenantId", p.get("tenantId")).set("userId", p.get("userId"))
                        .set("collecting", false).set("points", new JSONArray()));
                return ok(traceId);
            case "/gbs/trace/startTraceCollectByIsv":
            case "/gbs/trace/stopTraceCollectByIsv":
                JSONObject trace = userTrace(p);
                boolean start = path.endsWith("startTraceCollectByIsv");
                long now = System.currentTimeMillis();
                trace.set("collecting", start).getJSONArray("points").add(new JSONObject().set("type", start ? "start" : "stop")
                        .set("time", DateUtil.formatDateTime(DateUtil.date(now))).set("timestamp", now));
                return ok(true);
            case "/gbs/traceQuery/getCollectingTraceId":
                return traces.entrySet().stream().filter(e -> isUsers(e.getValue(), p) && e.getValue().getBool("collecting"))
                        .findFirst().map(e -> ok(e.getKey())).orElse(fail("没有正在采集的轨迹"));
            case "/gbs/traceQuery/queryUserTraceByIsv":
                long from = Long.parseLong(p.get("startTime"));
                long to = Long.parseLong(p.get("endTime"));
                return ok(userTrace(p).getJSONArray("points").stream().filter(point -> {
                    long timestamp = ((JSONObject) point).getLong("timestamp");
                    return from <= timestamp && timestamp <= to;
                }).collect(Collectors.toList()));
            case "/media/download":
                return fail("access_token无效或没有这个媒体文件");
            default:
                return fail("没有这个接口：" + path);
        }
    }

    private static JSONObject token(String token) {
        return new JSONObject().set("accessToken", token).set("expiresIn", 7200);
    }

    private JSONObject userTrace(Map<String, String> p) {
        JSONObject trace = traces.get(p.get("traceId"));
        if (trace == null || !isUsers(trace, p)) {
            throw new IllegalArgumentException("该用户没有这个轨迹：" + p.get("traceId"));
        }
        return trace;
    }

    private static boolean isUsers(JSONObject trace, Map<String, String> p) {
        return trace.getStr("tenantId").equals(p.get("tenantId")) && trace.getStr("userId").equals(p.get("userId"));
    }

    private static JSONObject data(JSONObject data) {
        return new JSONObject().set("success", true).set("content", new JSONObject().set("data", data));
    }

    private static JSONObject ok(Object content) {
        return new JSONObject().set("success", true).set("content", content).set("errorCode", "").set("errorMsg", "");
    }

    private static JSONObject fail(String errorMsg) {
        return new JSONObject().set("success", false).set("errorCode", "error").set("errorMsg", errorMsg);
    }
}
