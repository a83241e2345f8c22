package com.brinolia.adaptor;

/**
 * @description access token 缓存适配器，由调用方实现（如基于redis），通过GovDingtalk的withCache方法或名为redisCache的Spring bean提供
 */
public interface CacheAdaptor<T> {
    /**
     * 从缓存获取token，没有或已过期时返回null
     */
    String getCacheAccessToken(String key);

    /**
     * 缓存token，有效期为token的expiresIn（秒）
     */
    void cacheAccessToken(String key, T token);
}
