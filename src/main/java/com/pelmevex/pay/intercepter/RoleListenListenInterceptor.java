/*
 * Checks whether the logged-in merchant's type is allowed to reach a handler marked with
 * RoleListen. preHandle picks the method annotation over the class annotation and passes it to
 * isInvalid. isInvalid reads the merchant from the session attribute "account", which
 * AccessTokenListenInterceptor stores after a successful token check. It returns true when the
 * type is allowed and throws BusinessException with PERMISSION_DENIED otherwise.
 */
package com.pelmevex.pay.intercepter;

import com.pelmevex.pay.annotation.RoleListen;
import com.pelmevex.pay.enums.ErrorInfo;
import com.pelmevex.pay.exception.BusinessException;
import com.pelmevex.pay.model.mybatis.VMerchant;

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
 * 拦截器,用来判断当前商户的角色是否有权限访问
 */
@Component
public class RoleListenListenInterceptor extends HandlerInterceptorAdapter {

    private static final Logger log = LoggerFactory.getLogger(
        RoleListenListenInterceptor.class);
    private final HttpSession session;

    @Autowired
    public RoleListenListenInterceptor(HttpSession session) {
        this.session = session;
    }

    @Override
    public boolean preHandle(HttpServletRequest request,
        HttpServletResponse response, Object handler) throws Exception {
        RoleListen roleListenType = null, roleListenMethod = null;

        try {
            roleListenType = ((HandlerMethod) handler).
                getBeanType().getAnnotation(RoleListen.class);
            // If the handler is not a HandlerMethod, the cast fails, both annotations stay null,
            // and the request passes through.
            roleListenMethod = ((HandlerMethod) handler).
                getMethodAnnotation(RoleListen.class);
        } catch (Exception _ignore) {
        }
        // 如果方法和类声明中同时存在这两个注解，则以方法中的声明为主
        if (roleListenMethod != null) {
            // A method-level annotation fully replaces the class-level one, so a method can narrow
            // or widen its class's allowed roles.
            return isInvalid(request, response, handler, roleListenMethod);
        } else if (roleListenType != null) {
            return isInvalid(request, response, handler, roleListenType);
        } else {
            return super.preHandle(request, response, handler);
        }
    }

    private boolean isInvalid(HttpServletRequest request,
        HttpServletResponse response, Object handler,
        RoleListen roleListen) throws Exception {
        String allowed;
        // This relies on the "account" session attribute having been set earlier, so role checks
        // assume a token check has already run for the session.
        VMerchant account = (VMerchant) session.getAttribute("account");
        allowed = roleListen.allowed();
        // The match is a substring test of the type's decimal text within the allowed string; for
        // example, type 2 passes allowed "1,2" because "2" occurs in it.
        if (allowed.contains(account.getType().toString())) {
            return super.preHandle(request, response, handler);
        } else {
            throw new BusinessException(ErrorInfo.PERMISSION_DENIED);
        }
    }
}
