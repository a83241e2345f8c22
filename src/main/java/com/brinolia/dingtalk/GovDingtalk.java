/*
 * Wraps a government DingTalk gateway for app login, JSAPI tickets, location-trace collection and
 * media download. The constructor sets up an ExecutableClient over https, then tries to get a
 * token cache bean from Spring. The two token methods look in that cache under a per-app key and
 * call the gateway only on a miss, caching the returned response. User info, JSAPI ticket and
 * media download first obtain the access token, while the trace methods post their request fields
 * with no token. Each call parses the gateway's JSON envelope and returns its payload, or logs the
 * error text and throws GetResultException.
 */
package com.brinolia.dingtalk;

import cn.hutool.core.lang.TypeReference;
import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.spring.SpringUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.alibaba.xxpt.gateway.shared.client.http.ExecutableClient;
import com.alibaba.xxpt.gateway.shared.client.http.GetClient;
import com.alibaba.xxpt.gateway.shared.client.http.PostClient;
import com.brinolia.adaptor.CacheAdaptor;
import com.brinolia.dingtalk.req.TraceBaseReq;
import com.brinolia.dingtalk.req.TraceQueryReq;
import com.brinolia.dingtalk.req.TraceReq;
import com.brinolia.dingtalk.rsp.GetAccessTokenRsp;
import com.brinolia.dingtalk.rsp.GovDingtalkBaseRsp;
import com.brinolia.dingtalk.rsp.TraceQueryRsp;
import com.brinolia.dingtalk.rsp.UserInfoRsp;
import com.brinolia.exception.GetResultException;
import com.brinolia.exception.ParameterInvalidException;

import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GovDingtalk {


    /**
     * Paths are passed to newGetClient or newPostClient; the host comes from the domain set on the
     * client in initClient.
     */
    private static final String GET_TOKEN="/gettoken.json"; //服务端API调用

    private static final String GET_JSAPI_TOKEN="/get_jsapi_token.json"; //JSAPI的ticket
    private static final String DINGTALK_APP_USER="/rpc/oauth2/dingtalk_app_user.json"; //钉钉免登获取用户信息
    private static final String GEN_TRACE_ID="/gbs/trace/generateTraceIdByIsv"; //产生轨迹ID接口
    private static final String START_TRACE_COLLECT="/gbs/trace/startTraceCollectByIsv";//外部激活采集轨迹接口
    private static final String STOP_TRACE_COLLECT="/gbs/trace/stopTraceCollectByIsv";//外部激活完成轨迹接口
    private static final String QUERY_USER_TRACE="/gbs/traceQuery/queryUserTraceByIsv";//轨迹全量查询接口
    private static final String GET_TRACE_ID="/gbs/traceQuery/getCollectingTraceId";//根据用户获取正在采集轨迹ID接口

    private static final String MEDIA_DOWNLOAD = "/media/download";//下载媒体

    /**
     * Set up once in initClient; each API method asks it for a fresh GetClient or PostClient and
     * discards it after the call.
     */
    private ExecutableClient executableClient;

    private String appKey;

    private String appSecret;

    private String domain;

    /**
     * Holds token responses keyed by appKey plus a suffix; stays null when the Spring lookup fails
     * and withCache is never called, and then both token methods throw ParameterInvalidException.
     */
    private CacheAdaptor<GetAccessTokenRsp> cacheAdaptor;

    private final static Logger logger = LoggerFactory.getLogger(GovDingtalk.class);

    /**
     * The constructor has already run initCache, so this replaces whatever bean was found there;
     * it returns this so it can be chained onto new GovDingtalk(...).
     */
    public GovDingtalk withCache(CacheAdaptor<GetAccessTokenRsp> cacheAdaptor){
        this.cacheAdaptor = cacheAdaptor;
        return  this;
    }

    /**
     * The client is configured before the cache lookup, and a failed lookup only logs a warning,
     * so construction succeeds even without a Spring context.
     */
    public GovDingtalk(String appKey, String appSecret, String domain) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.domain = domain;
        this.initClient();
        this.initCache();
    }

    private void initCache(){
        try {
            // Looks the bean up by the name "redisCache"; any exception, such as no application
            // context or no such bean, is caught, leaving the field unchanged.
            cacheAdaptor = SpringUtil.getBean("redisCache");
        }catch (Exception ee){
            logger.warn("redis缓存初始化失败,失败原因：{}",ee);
        }
    }

    private void initClient(){
        executableClient =  ExecutableClient.getInstance();
        executableClient.setAccessKey(appKey);
        executableClient.setSecretKey(appSecret);
        executableClient.setDomainName(domain);
        // The scheme is always https, whatever the domain string holds.
        executableClient.setProtocal("https");
        // init runs only after key, secret, domain and protocol are set, so it sees all four.
        executableClient.init();
    }

    /**
    * @Description 获取token
    * @Param []
    * @return java.lang.String
    **/
    public String getAccessToken(){
        // Checked before any network call, so a missing cache fails fast even when the gateway is
        // reachable.
        if (cacheAdaptor == null){
            logger.error("请实现com.brinolia.adaptor.CacheAdaptor接口,并调用GovDingtalk的withCache方法，用户缓存access token");
            throw new ParameterInvalidException("未实现CacheAdaptor接口");
        }
        // For appKey "abc" the key is "abc@AccessToken", so several apps can share one cache
        // without overwriting each other's tokens.
        String key = appKey + "@AccessToken";
        //1.尝试从缓存获取，获取不到不影响程序运行
        String accessToken = cacheAdaptor.getCacheAccessToken(key);
        // A null, empty or whitespace-only value counts as a miss and falls through to the
        // gateway.
        if (StrUtil.isAllNotBlank(accessToken)){
            return accessToken;
        }

        //2.缓存中没有，调用接口获取新的token
        GetClient getClient =  executableClient.newGetClient(GET_TOKEN);
        String apiResult =  getClient.get();
        // The true flag makes JSONUtil ignore fields it cannot convert instead of throwing, so a
        // malformed field yields a null property rather than an exception.
        GovDingtalkBaseRsp<GetAccessTokenRsp> tokenRsp = JSONUtil.toBean(apiResult,
                new TypeReference<GovDingtalkBaseRsp<GetAccessTokenRsp>>() {
                }, true);
        if(tokenRsp.getSuccess()){

            //3.将新获取的token 存入缓存
            GetAccessTokenRsp accessTokenRsp = tokenRsp.getData();

            // The whole response object goes to the adaptor, which decides how it is stored and
            // for how long.
            cacheAdaptor.cacheAccessToken(key,accessTokenRsp);

            return accessTokenRsp.getAccessToken();
        }
        // The raw body is logged because the exception message carries no gateway detail.
        logger.error("浙政钉返回信息：{}",apiResult);
        throw new GetResultException("政务钉钉AccessToken获取异常");
    }


    /**
    * @Description 钉钉免登获取用户信息
    * @Param [authCode] authCode 临时授权码
    * @return UserInfoRsp 用户信息
    **/
    public UserInfoRsp getUserInfo(String authCode) {
        //1.获取TOKEN
        String accessToken = getAccessToken();
        //2.调用用户信息查询接口
        PostClient postClient = executableClient.newPostClient(DINGTALK_APP_USER);

        // The token comes from getAccessToken above, so this call can itself trigger a gateway
        // token request on a cache miss.
        postClient.addParameter("access_token", accessToken);
        postClient.addParameter("auth_code",authCode);

        String result = postClient.post();
        GovDingtalkBaseRsp<UserInfoRsp> govDingtalkBaseRsp = JSONUtil.toBean(result,
                new TypeReference<GovDingtalkBaseRsp<UserInfoRsp>>() {
                }, true);
        if(govDingtalkBaseRsp.getSuccess()){
            return govDingtalkBaseRsp.getData();
        }
        // Logs the auth code together with the response serialized again, to trace which login
        // attempt failed.
        logger.error("用户信息获取失败，authCode:{},返回信息：{}",authCode, JSONUtil.toJsonStr(govDingtalkBaseRsp));
        throw new GetResultException("用户信息查询失败");
    }

    public String getJsApiAccessToken(){
        if (cacheAdaptor == null){
            logger.error("请实现com.brinolia.adaptor.CacheAdaptor接口,并调用GovDingtalk的withCache方法，用户缓存access token");
            throw new ParameterInvalidException("未实现CacheAdaptor接口");
        }
        // For appKey "abc" this is "abc@JsApiAccessToken", kept apart from "abc@AccessToken" in
        // the same cache.
        String key = appKey + "@JsApiAccessToken";
        //1.尝试从缓存获取，获取不到不影响程序运行
        String jsApiAccessToken = cacheAdaptor.getCacheAccessToken(key);
        if (StrUtil.isAllNotBlank(jsApiAccessToken)){
            return jsApiAccessToken;
        }
        //2.缓存中没有，调用接口获取新的jsApiAccessToken
        String accessToken = getAccessToken();

        GetClient getClient =  executableClient.newGetClient(GET_JSAPI_TOKEN);
        // The access token fetched just above, from the cache or the gateway, is what authorizes
        // the ticket request.
        getClient.addParameter("accessToken",accessToken);
        String apiResult =  getClient.get();
        // The ticket response is read with the same GetAccessTokenRsp shape, so the ticket value
        // comes out of getAccessToken().
        GovDingtalkBaseRsp<GetAccessTokenRsp> tokenRsp = JSONUtil.toBean(apiResult,
                new TypeReference<GovDingtalkBaseRsp<GetAccessTokenRsp>>() {
                }, true);
        if(tokenRsp.getSuccess()){

            //3.将新获取的jsApiAccessToken存入缓存
            GetAccessTokenRsp accessTokenRsp = tokenRsp.getData();
            cacheAdaptor.cacheAccessToken(key,accessTokenRsp);

            return accessTokenRsp.getAccessToken();
        }
        logger.error("浙政钉返回信息：{}",apiResult);
        throw new GetResultException("政务钉钉JsApiAccessToken获取异常");
    }



    /**
    * @Description 生成鹰眼轨迹追踪Id
    * @Param [req] 
    * @return java.lang.String
    **/
    public String generateTraceIdByIsv(TraceBaseReq req){
        // The trace endpoints get no access_token parameter; they depend on the key and secret
        // configured on the client.
        PostClient postClient = executableClient.newPostClient(GEN_TRACE_ID);

        // String.valueOf turns a null id into the text "null" rather than failing here.
        postClient.addParameter("tenantId", String.valueOf(req.getTenantId()));
        postClient.addParameter("userId", String.valueOf(req.getUserId()));
        postClient.addParameter("employeeCode",  req.getEmployeeCode());
        postClient.addParameter("sp$AppName", req.getAppName()); //服务点名称,spc申请时的服务点名
        // The realm id sent is the tenant id itself.
        postClient.addParameter("sp$RealmId", String.valueOf(req.getTenantId())); //服务点所在域ID,即机构ID

        //返回码：
        //成功：{"content":"轨迹Id","errorCode":"","errorMsg":"","success":true}
        //失败：{"content":null,"errorCode":"","errorMsg":"","success":false}

        String result = postClient.post();

        JSONObject jsonObject = JSONUtil.parseObj(result);
        // equals(true) compares with Boolean.TRUE, so only a JSON boolean true passes; a string
        // "true" is handled as a failure.
        if(jsonObject.get("success").equals(true)){
            return jsonObject.getStr("content");
        }
        logger.error("浙政钉返回信息：{}",jsonObject.getStr("errorMsg"));
        // The gateway's errorMsg becomes the exception message, so callers see the remote reason
        // directly.
        throw new GetResultException(jsonObject.getStr("errorMsg"));
    }

    /**
     * 开始采集轨迹
     * @param startTrackReq 开始采集轨迹请求参数
     * @return 是否成功的标识
     */
    public Boolean startTraceCollectByIsv(TraceReq startTrackReq) {

        PostClient postClient = this.executableClient.newPostClient(START_TRACE_COLLECT);

        // Needs the traceId issued by generateTraceIdByIsv so the gateway knows which trace to
        // start.
        postClient.addParameter("traceId", startTrackReq.getTraceId());
        postClient.addParameter("tenantId", String.valueOf(startTrackReq.getTenantId()));
        postClient.addParameter("userId", String.valueOf(startTrackReq.getUserId()));
        postClient.addParameter("employeeCode", startTrackReq.getEmployeeCode());
        postClient.addParameter("frequency", startTrackReq.getFrequency());
        // Each period is sent as text; a null period is sent as "null".
        postClient.addParameter("reportPeriod", String.valueOf(startTrackReq.getReportPeriod()));
        postClient.addParameter("collectPeriod", String.valueOf(startTrackReq.getCollectPeriod()));
        postClient.addParameter("pushPeriod",  String.valueOf(startTrackReq.getPushPeriod()));
        postClient.addParameter("sp$AppName", startTrackReq.getAppName()); //服务点名称,spc申请时的服务点名
        // toString needs a non-null tenantId here, while the tenantId parameter above tolerates
        // null.
        postClient.addParameter("sp$RealmId", startTrackReq.getTenantId().toString()); //服务点所在域ID,即机构ID

        String result = postClient.post();

        JSONObject jsonObject = JSONUtil.parseObj(result);
        if(jsonObject.get("success").equals(true)){
            // content is read as a Boolean; a missing or non-boolean value can come back as null.
            return jsonObject.getBool("content");
        }
        logger.error("浙政钉返回信息：{}",jsonObject.getStr("errorMsg"));
        throw new GetResultException(jsonObject.getStr("errorMsg"));
    }


    /**
     * 停止采集轨迹
     * @param stopTrackReq 停止采集轨迹请求参数
     * @return 是否成功的标识
     */
    public Boolean stopTraceCollectByIsv(TraceReq stopTrackReq) {

        // Sends the same identity fields as start but no frequency or periods, since stopping
        // needs only the trace and the user.
        PostClient postClient = this.executableClient.newPostClient(STOP_TRACE_COLLECT);

        postClient.addParameter("traceId", stopTrackReq.getTraceId());
        postClient.addParameter("tenantId", String.valueOf(stopTrackReq.getTenantId()));
        postClient.addParameter("employeeCode",  stopTrackReq.getEmployeeCode());
        postClient.addParameter("userId", String.valueOf(stopTrackReq.getUserId()));
        postClient.addParameter("sp$AppName", stopTrackReq.getAppName()); //服务点名称,spc申请时的服务点名
        postClient.addParameter("sp$RealmId", stopTrackReq.getTenantId().toString()); //服务点所在域ID,即机构ID

        String result = postClient.post();

        JSONObject jsonObject = JSONUtil.parseObj(result);
        if(jsonObject.get("success").equals(true)){
            return jsonObject.getBool("content");
        }
        logger.error("浙政钉返回信息：{}",jsonObject.getStr("errorMsg"));
        throw new GetResultException(jsonObject.getStr("errorMsg"));
    }

    /**
    * @Description 查询轨迹
    * @Param [traceQueryReq]
    * @return java.util.List<com.brinolia.dingtalk.rsp.TraceQueryRsp>
    **/
    public List<TraceQueryRsp> queryUserTraceByIsv(TraceQueryReq traceQueryReq) {

        PostClient postClient = this.executableClient.newPostClient(QUERY_USER_TRACE);

        postClient.addParameter("traceId", traceQueryReq.getTraceId());
        postClient.addParameter("tenantId", String.valueOf(traceQueryReq.getTenantId()));
        // Start and end times are sent as text of whatever values the request holds, with no range
        // check here.
        postClient.addParameter("startTime", String.valueOf(traceQueryReq.getStartTime()));
        postClient.addParameter("endTime", String.valueOf(traceQueryReq.getEndTime()));
        postClient.addParameter("userId", String.valueOf(traceQueryReq.getUserId()));
        postClient.addParameter("employeeCode",  traceQueryReq.getEmployeeCode());
        postClient.addParameter("sp$AppName", traceQueryReq.getAppName()); //服务点名称,spc申请时的服务点名
        postClient.addParameter("sp$RealmId", traceQueryReq.getTenantId().toString()); //服务点所在域ID,即机构ID

        //获取人员轨迹信息的返回值：
        //{
        //                "content":[{“type”:”start”, ”address”:”xxxx”, ”latitude”: 123.456789, ”longitude”: 1.23456789, ”status”: 2, ”accuracy”: 100,  ”time”: “2020-07-15 16:02:10”, ”timestamp”: 12345678, ”extras”: ”{ginfo:扩展信息}”}],
        //                "errorCode":"",
        //                "errorMsg":"",
        //                "success":true
        //        }


        String result = postClient.post();
        JSONObject jsonObject = JSONUtil.parseObj(result);
        if(jsonObject.get("success").equals(true)){
            // content is turned into a JSON array and each element mapped to a TraceQueryRsp, one
            // per trace point, as in the sample above.
            return JSONUtil.toList(JSONUtil.parseArray(jsonObject.get("content")), TraceQueryRsp.class);
        }
        logger.error("浙政钉返回信息：{}",jsonObject.getStr("errorMsg"));
        throw new GetResultException(jsonObject.getStr("errorMsg"));
    }

    /**
     * Sends the same fields as generateTraceIdByIsv to another endpoint, returning the id of the
     * trace that is already collecting for the user.
     */
    public String getCollectingTraceId(TraceBaseReq req){
        PostClient postClient = this.executableClient.newPostClient(GET_TRACE_ID);

        postClient.addParameter("tenantId", String.valueOf(req.getTenantId()));
        postClient.addParameter("userId", String.valueOf(req.getUserId()));
        postClient.addParameter("employeeCode",  req.getEmployeeCode());
        postClient.addParameter("sp$AppName", req.getAppName()); //服务点名称,spc申请时的服务点名
        postClient.addParameter("sp$RealmId", String.valueOf(req.getTenantId())); //服务点所在域ID,即机构ID

        //返回码：
        //成功：{"content":"轨迹Id","errorCode":"","errorMsg":"","success":true}
        //失败：{"content":null,"errorCode":"","errorMsg":"","success":false}

        String result = postClient.post();

        JSONObject jsonObject = JSONUtil.parseObj(result);
        if(jsonObject.get("success").equals(true)){
            return jsonObject.getStr("content");
        }
        logger.error("浙政钉返回信息：{}",jsonObject.getStr("errorMsg"));
        throw new GetResultException(jsonObject.getStr("errorMsg"));
    }

    public InputStream getMediaDownload(String mediaId) throws Exception {
        String accessToken = getAccessToken();
        GetClient getClient =  executableClient.newGetClient(MEDIA_DOWNLOAD);
        getClient.addParameter("access_token",accessToken);
        getClient.addParameter("media_id",mediaId);
        // getB returns the raw HTTP response instead of a string, so binary media is not decoded
        // as text.
        CloseableHttpResponse response = getClient.getB();
        HttpEntity entity = response.getEntity();
        // The response is not closed here; the caller owns the returned stream and should close it
        // once read to release the connection.
        return entity.getContent();
    }
}
