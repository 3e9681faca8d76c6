/*
 * Logs calls to methods in the controller package and its subpackages. Before each call it writes
 * the request URL, HTTP method, client IP, method signature and arguments. After a normal return
 * it writes the result serialized to JSON. Both advices share one pointcut and read the injected
 * request.
 */
package com.pelmevex.pay.aspect;

import com.alibaba.fastjson.JSONObject;
import com.pelmevex.pay.utils.IpUtil;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *  Description: 请求数据打印切面
 */

@Aspect
@Component
public class RequestLogAspect {

    private static final Logger log = LoggerFactory.getLogger(RequestLogAspect.class);
    /**
     * Spring injects a proxy for the request, so this singleton aspect sees the request being
     * handled on the current thread each time an advice runs.
     */
    private final HttpServletRequest request;


    @Autowired
    public RequestLogAspect(HttpServletRequest request) {
        this.request = request;
    }

    @Pointcut("execution(* com.pelmevex.pay.controller..*.*(..))")
    public void requestLogPointcut() {
    }

    @Before("requestLogPointcut()")
    public void before(JoinPoint joinPoint) {
        log.info("===============请求内容===============");
        log.info("请求地址:" + request.getRequestURL().toString());
        log.info("请求方式:" + request.getMethod());
        log.info("请求IP:" + IpUtil.getIpAddr(request));
        log.info("请求类方法:" + joinPoint.getSignature());
        // Arguments are printed through their own toString, so objects without one show only a
        // class name and hash.
        log.info("请求类方法参数:" + Arrays.toString(joinPoint.getArgs()));
        log.info("===============请求内容===============\r\n");
    }

    /**
     * Runs only when the method returns without throwing, so failed calls get a request log but no
     * response log.
     */
    @AfterReturning(value = "requestLogPointcut()", returning = "response")
    public void afterReturning(Object response) {
        log.info("===============返回内容===============");
        log.info(JSONObject.toJSONString(response));
        log.info("===============返回内容===============\r\n");
    }


}
