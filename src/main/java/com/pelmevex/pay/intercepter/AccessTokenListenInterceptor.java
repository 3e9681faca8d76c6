/*
 * Guards handlers marked with TokenListen by checking a merchant login token before the controller
 * runs. preHandle reads the annotation from the handler's class and method, decides whether a
 * check applies, and calls isInvalid, which either returns true or throws BusinessException.
 * isInvalid loads the merchant cached in Redis under the access_token parameter and compares it
 * with the current database row from MerchantService. On success it stores that row back under the
 * token and in the session attribute "account", which RoleListenListenInterceptor later reads.
 * Requests with no active check pass through super.preHandle, which returns true.
 */
package com.pelmevex.pay.intercepter;

import com.pelmevex.pay.annotation.TokenListen;
import com.pelmevex.pay.enums.ErrorInfo;
import com.pelmevex.pay.exception.BusinessException;
import com.pelmevex.pay.model.mybatis.VMerchant;
import com.pelmevex.pay.service.MerchantService;
import com.pelmevex.pay.utils.RedisUtil;
import com.pelmevex.pay.utils.StringUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * 拦截器,用来判断商户是否已登录
 */
@Component
public class AccessTokenListenInterceptor extends HandlerInterceptorAdapter {
    private static final Logger log = LoggerFactory.getLogger(AccessTokenListenInterceptor.class);
    private final MerchantService merchantService;
    private final HttpSession session;

    @Autowired
    public AccessTokenListenInterceptor(MerchantService merchantService, HttpSession session) {
        this.merchantService = merchantService;
        this.session = session;
    }

    @Override
    public boolean preHandle(HttpServletRequest request,
        HttpServletResponse response, Object handler) throws Exception {
        TokenListen tokenListenType = null, tokenListenMethod = null;

        try {
            // A handler that is not a HandlerMethod, such as a static resource, throws
            // ClassCastException here; the empty catch then leaves both annotations null, so the
            // request passes unchecked.
            tokenListenType = ((HandlerMethod) handler).
                getBeanType().getAnnotation(TokenListen.class);
            tokenListenMethod = ((HandlerMethod) handler).
                getMethodAnnotation(TokenListen.class);
        } catch (Exception _ignore) {
        }
        // 类上开启监听时,方法可单独关闭;否则仅方法上开启时才校验
        if (tokenListenType != null && tokenListenType.isListen()) {
            // A class-level listen can be switched off for one method with isListen false: a class
            // with isListen true and a method with isListen false skips the check. A method with
            // isListen true, or one with no annotation, is checked.
            if (tokenListenMethod != null && !tokenListenMethod.isListen()) {
                return super.preHandle(request, response, handler);
            } else {
                return isInvalid(request, response, handler);
            }
        } else if (tokenListenMethod != null && tokenListenMethod.isListen()) {
            // Without an active class-level annotation, only a method annotation with isListen
            // true triggers the check.
            return isInvalid(request, response, handler);
        }
        return super.preHandle(request, response, handler);
    }

    private boolean isInvalid(HttpServletRequest request,
        HttpServletResponse response, Object handler) throws Exception {
        String accessToken = request.getParameter("access_token");
        // A missing or empty token is rejected before Redis is queried.
        if (StringUtil.isEmpty(accessToken)) {
            throw new BusinessException(ErrorInfo.LOGIN_INVALID);
        }

        VMerchant merchant = (VMerchant) RedisUtil.get(accessToken);
        if (merchant == null) {
            throw new BusinessException(ErrorInfo.LOGIN_INVALID);
        }

        // The database row is looked up by the cached account, so a password change or a ban takes
        // effect on tokens that already exist.
        VMerchant account = merchantService.
            selectByAccount(merchant.getAccount());
        //账号密码都正确才视为登陆成功
        if (account == null || !(account.getPassword()
            .equals(merchant.getPassword()))) {
            throw new BusinessException(ErrorInfo.LOGIN_INVALID);
        } else {
            // Status 1 marks a banned merchant, and this check runs only after the password has
            // matched.
            if (account.getStatus() == 1) {
                throw new BusinessException(ErrorInfo.MERCHANT_BANNED);
            }
        }

        // The database row replaces the cached object under the same token with an expiry argument
        // of 72 * 60 * 60 = 259200, so the next request compares against fresh data.
        RedisUtil.set(accessToken, account, 72 * 60 * 60L); //认定为登陆成功
        //存入Session
        session.setAttribute("account", account);
        return super.preHandle(request, response, handler);
    }
}
