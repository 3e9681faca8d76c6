/*
 * Builds Response objects. Success variants set only the data and leave code and message unset in
 * the builder. Error variants take the code, and by default the message, from an ErrorInfo
 * (UNKNOWN when none is given). A caller may substitute its own message. Every error response
 * carries an empty JSON object as data.
 */
package com.pelmevex.pay.utils;

import com.alibaba.fastjson.JSONObject;
import com.pelmevex.pay.enums.ErrorInfo;
import com.pelmevex.pay.model.Response;

public class ResponseUtil {

    public static Response success() {
        // The no-argument form sends an empty JSON object instead of null data.
        return success(new JSONObject());
    }

    public static Response success(Object data) {
        return Response.builder()
                .data(data)
                .build();
    }

    public static Response error() {
        return Response.builder()
                .code(ErrorInfo.UNKNOWN.getCode())
                .msg(ErrorInfo.UNKNOWN.getMsg())
                .data(new JSONObject())
                .build();
    }

    /**
     * Keeps the UNKNOWN code but uses the caller's message.
     */
    public static Response error(String msg) {
        return Response.builder()
                .code(ErrorInfo.UNKNOWN.getCode())
                .msg(msg)
                .data(new JSONObject())
                .build();
    }

    public static Response error(ErrorInfo errorInfo) {
        return Response.builder()
                .code(errorInfo.getCode())
                .msg(errorInfo.getMsg())
                .data(new JSONObject())
                .build();
    }

    /**
     * The code of errorInfo with a message of this response's own.
     */
    public static Response error(ErrorInfo errorInfo, String msg) {
        return Response.builder()
                .code(errorInfo.getCode())
                .msg(msg)
                .data(new JSONObject())
                .build();
    }

}
