package com.pelmevex.pay.utils;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Static access to Redis. Values are stored with Java serialization, so what is read back keeps
 * its type and can be cast.
 */
@Component
public class RedisUtil {

    private static RedisTemplate<Object, Object> redisTemplate;

    /**
     * Spring calls this on the bean to fill the static template that the static methods use.
     */
    @Autowired
    public void setRedisTemplate(RedisTemplate<Object, Object> redisTemplate) {
        RedisUtil.redisTemplate = redisTemplate;
    }

    public static Object get(Object key) {
        return redisTemplate.opsForValue().get(key);
    }

    public static void set(Object key, Object value, long seconds) {
        redisTemplate.opsForValue().set(key, value, seconds, TimeUnit.SECONDS);
    }

    public static Object hget(Object key, Object item) {
        return redisTemplate.opsForHash().get(key, item);
    }

    public static void hset(Object key, Object item, Object value) {
        redisTemplate.opsForHash().put(key, item, value);
    }

    public static void hdel(Object key, Object... items) {
        redisTemplate.opsForHash().delete(key, items);
    }
}
