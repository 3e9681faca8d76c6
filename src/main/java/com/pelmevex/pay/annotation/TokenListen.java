/*
 * Marks methods or classes with one boolean flag that is kept at runtime, so reflection can read
 * it. On a class, subclasses inherit it.
 */
package com.pelmevex.pay.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface TokenListen {

    /**
     * 是否校验access_token
     * (默认true)
     */
    boolean isListen() default true;

}
