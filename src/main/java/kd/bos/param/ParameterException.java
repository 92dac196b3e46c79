/*
 * KDException for parameter errors that can also carry its own error message. getErrorMsg returns
 * null when the constructor without errorMsg was used.
 */
package kd.bos.param;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class ParameterException extends KDException {
	private String errorMsg;

	public ParameterException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(cause, errorCode, args);
	}

	public ParameterException(Throwable cause, ErrorCode errorCode,String errorMsg, Object... args) {
		super(cause, errorCode, args);
		this.errorMsg = errorMsg;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
