/*
 * Turns exceptions escaping Spring MVC controllers into Response bodies built by ResponseUtil,
 * logging each one with its stack trace first. Spring picks the handler whose exception type is
 * closest to the thrown one, so the Exception handler at the end receives only what no other
 * handler matches. Business errors keep their own ErrorInfo code, binding and parameter errors map
 * onto SYS_ constants, and constraint violations pass their raw message through.
 */
package com.pelmevex.pay.exception.handler;

import com.pelmevex.pay.enums.ErrorInfo;
import com.pelmevex.pay.exception.BusinessException;
import com.pelmevex.pay.model.Response;
import com.pelmevex.pay.utils.ResponseUtil;

import javax.validation.ConstraintViolationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.BindException;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;

/**
 * 全局异常处理
 *
 */
@ControllerAdvice
public class ApplicationExceptionHandler {
    
    private static final Logger log = LoggerFactory.getLogger(ApplicationExceptionHandler.class);
    
    /**
     * 处理BusinessException异常
     * 
     * @param ex
     * @return
     */
    @ExceptionHandler(BusinessException.class)
    @ResponseBody
    public Response businessExceptionHandler(BusinessException ex) {
        // Passing ex as the last argument makes SLF4J log the stack trace, not just the message;
        // every handler here does the same.
        log.error(ex.getMessage(), ex);
        // The response carries the ErrorInfo code and the exception message, which is the
        // constant's msg unless a message of its own was given.
        return ResponseUtil.error(ex.getErrorInfo(), ex.getMessage());
    }

    /**
     * 处理ConstraintViolationException异常
     *
     * @param ex
     * @return
     */
    @ExceptionHandler(ConstraintViolationException.class)
    @ResponseBody
    public Response constraintViolationExceptionHandler(ConstraintViolationException ex) {
        log.error(ex.getMessage(), ex);
        // No ErrorInfo is chosen here; the validator's combined violation text is handed over as
        // it is.
        return ResponseUtil.error(ex.getMessage());
    }

    /**
     * 处理NumberFormatException异常
     *
     * @param ex
     * @return
     */
    @ExceptionHandler(NumberFormatException.class)
    @ResponseBody
    public Response numberFormatExceptionHandler(NumberFormatException ex) {
        log.error(ex.getMessage(), ex);
        // Any NumberFormatException reaching here, whether from request parsing or from controller
        // code that parses numbers, gets SYS_003 with its fixed message; the original text only
        // goes to the log.
        return ResponseUtil.error(ErrorInfo.NUMBERFORMAT_ERROR);
    }

    /**
     * 处理MethodArgumentTypeMismatchException异常
     *
     * @param ex
     * @return
     */
    @ExceptionHandler(MethodArgumentTypeMismatchException.class)
    @ResponseBody
    public Response methodArgumentTypeMismatchExceptionHandler(MethodArgumentTypeMismatchException ex) {
        log.error(ex.getMessage(), ex);
        // The parameter name and the bad value appear only in the log; the client sees the fixed
        // SYS_004 message.
        return ResponseUtil.error(ErrorInfo.METHODARGUMENTTYPEMISMATCH);
    }

    /**
     * form表单绑定异常
     *
     * @param ex
     * @return
     */
    @ExceptionHandler(BindException.class)
    @ResponseBody
    public Response bindExceptionHandler(BindException ex) {
        log.error(ex.getMessage(), ex);
        StringBuilder errorMsg = new StringBuilder();
        // Collects the default message of every field and global error, each followed by a comma.
        for(ObjectError error:ex.getAllErrors()){
            errorMsg.append(error.getDefaultMessage()).append(",");
        }
        // The substring drops the trailing comma: errors "name不能为空" and "age必须为数字" give
        // "name不能为空,age必须为数字", sent under SYS_002.
        return ResponseUtil.error(ErrorInfo.VALIDATION_FAIL, errorMsg.substring(0, errorMsg.lastIndexOf(",")));
    }

    /**
     * 必需参数缺失异常
     *
     * @param ex
     * @return
     */
    @ExceptionHandler(MissingServletRequestParameterException.class)
    @ResponseBody
    public Response missingServletRequestParameterExceptionHandler(MissingServletRequestParameterException ex) {
        log.error(ex.getMessage(), ex);
        // The message, e.g. "id为必传参数", is this response's own; the shared constant keeps its own.
        return ResponseUtil.error(ErrorInfo.VALIDATION_FAIL, ex.getParameterName() + "为必传参数");
    }
    
    /**
     * 处理其他异常
     *
     * @param ex
     * @return
     */
    @ExceptionHandler(Exception.class)
    @ResponseBody
    public Response exceptionHandler(Exception ex) {
        log.error(ex.getMessage(), ex);
        // The no-argument error call leaves the code and message to ResponseUtil; the exception's
        // details stay in the log.
        return ResponseUtil.error();
    }
}
