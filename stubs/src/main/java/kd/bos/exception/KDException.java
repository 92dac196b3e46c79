// A stand-in for the platform's KDException.
package kd.bos.exception;

public class KDException extends RuntimeException {
	private final ErrorCode errorCode;

	public KDException(ErrorCode errorCode, Object... args) {
		this((Throwable) null, errorCode, args);
	}

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(errorCode == null || errorCode.getMessage() == null ? null : String.format(errorCode.getMessage(), args), cause);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
