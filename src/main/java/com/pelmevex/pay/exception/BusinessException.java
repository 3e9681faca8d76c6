package com.pelmevex.pay.exception;

import com.pelmevex.pay.enums.ErrorInfo;

public class BusinessException extends RuntimeException {

	/** 异常信息 */
	private ErrorInfo errorInfo;

	public BusinessException() {
		this(ErrorInfo.UNKNOWN);
	}

	/**
	 * msg is this exception's own message, which the handler returns with the CUSTOM code; the
	 * shared CUSTOM constant is left as it is.
	 */
	public BusinessException(String msg) {
		super(msg, null);
		errorInfo = ErrorInfo.CUSTOM;
	}

	public BusinessException(String msg, Throwable cause) {
		super(msg, cause);
		errorInfo = ErrorInfo.CUSTOM;
	}

	public BusinessException(ErrorInfo errorInfo) {
		this(errorInfo, null);
	}

	public BusinessException(Throwable cause) {
		this(ErrorInfo.UNKNOWN, cause);
	}

	public BusinessException(ErrorInfo errorInfo, Throwable cause) {
		// The exception message is the constant's msg at construction time.
		super(errorInfo.getMsg(), cause);
		this.errorInfo = errorInfo;
	}

	public ErrorInfo getErrorInfo() {
		return errorInfo;
	}

	@Override
	public String toString() {
		return "BusinessException[" + errorInfo + "]";
	}
}
