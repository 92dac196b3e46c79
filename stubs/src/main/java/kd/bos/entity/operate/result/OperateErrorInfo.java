// A stand-in for the platform's OperateErrorInfo.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
	private String message;

	public String getMessage() {
		return message;
	}
}
