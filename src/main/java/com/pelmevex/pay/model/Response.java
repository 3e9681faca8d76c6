/*
 * Uniform response shape with a string code, a message and an untyped payload; Lombok generates
 * accessors, both constructors and a builder.
 */
package com.pelmevex.pay.model;

import com.pelmevex.pay.enums.ErrorInfo;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 接口统一返回对象. The builder starts from the success code and message.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Response implements Serializable {

    @Builder.Default
    private String code = ErrorInfo.SUCCESS.getCode();

    @Builder.Default
    private String msg = ErrorInfo.SUCCESS.getMsg();

    /**
     * Payload of any type, left null unless set.
     */
    private Object data;
}
