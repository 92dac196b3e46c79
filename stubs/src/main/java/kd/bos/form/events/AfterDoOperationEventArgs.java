// A stand-in for the platform's AfterDoOperationEventArgs.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.operate.result.OperationResult;

public class AfterDoOperationEventArgs extends EventObject {
	private final String operateKey;
	private final OperationResult operationResult;

	public AfterDoOperationEventArgs(Object operation, String operateKey, OperationResult operationResult) {
		super(operation);
		this.operateKey = operateKey;
		this.operationResult = operationResult;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public OperationResult getOperationResult() {
		return operationResult;
	}
}
