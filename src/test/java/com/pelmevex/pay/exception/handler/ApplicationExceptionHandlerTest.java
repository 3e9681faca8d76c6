/*
 * Calls the exception handler directly, without Spring. It checks that a BusinessException is
 * answered with its own message under CUS_999, and that building a second one afterwards does not
 * change the first one's answer. It also checks that the message for a missing parameter names
 * that parameter. The last two asserts pin the messages of the shared ErrorInfo entries, so
 * handling a custom error must not overwrite them.
 */
package com.pelmevex.pay.exception.handler;

import com.pelmevex.pay.enums.ErrorInfo;
import com.pelmevex.pay.exception.BusinessException;

import org.junit.jupiter.api.Test;
import org.springframework.web.bind.MissingServletRequestParameterException;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ApplicationExceptionHandlerTest {

    private final ApplicationExceptionHandler handler = new ApplicationExceptionHandler();

    @Test
    void eachErrorAnswersWithItsOwnMessageAndLeavesTheSharedCodesAlone() {
        BusinessException first = new BusinessException("first");
        // Built and thrown away. Its message must not leak into the answer for first.
        new BusinessException("second");
        assertEquals("first", handler.businessExceptionHandler(first).getMsg());
        assertEquals("CUS_999", handler.businessExceptionHandler(first).getCode());

        assertEquals("id为必传参数", handler.missingServletRequestParameterExceptionHandler(
                new MissingServletRequestParameterException("id", "int")).getMsg());
        assertEquals("校验失败", ErrorInfo.VALIDATION_FAIL.getMsg());
        assertEquals("自定义错误", ErrorInfo.CUSTOM.getMsg());
    }
}
