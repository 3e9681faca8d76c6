/*
 * Registers two request interceptors for every path. Spring MVC calls their preHandle methods in
 * registration order, so the order of the two addInterceptor calls below decides which check sees
 * a request first.
 */
package com.pelmevex.pay.config;

import com.pelmevex.pay.intercepter.AccessTokenListenInterceptor;
import com.pelmevex.pay.intercepter.RoleListenListenInterceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * The token check runs first, so the role check finds the merchant it put in the session.
 */
@Configuration
public class WebMvcConfig implements WebMvcConfigurer {

    private final AccessTokenListenInterceptor accessTokenListenInterceptor;
    private final RoleListenListenInterceptor roleListenListenInterceptor;

    /**
     * Spring supplies both interceptors as beans through this constructor, so each is one shared
     * instance.
     */
    @Autowired
    public WebMvcConfig(AccessTokenListenInterceptor accessTokenListenInterceptor,
                        RoleListenListenInterceptor roleListenListenInterceptor) {
        this.accessTokenListenInterceptor = accessTokenListenInterceptor;
        this.roleListenListenInterceptor = roleListenListenInterceptor;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(accessTokenListenInterceptor).addPathPatterns("/**");
        registry.addInterceptor(roleListenListenInterceptor).addPathPatterns("/**");
    }
}
