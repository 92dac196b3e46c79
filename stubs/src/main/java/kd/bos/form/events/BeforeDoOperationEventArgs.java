// A stand-in for the platform's BeforeDoOperationEventArgs.
package kd.bos.form.events;

import java.util.EventObject;

/** The source is the operation (Save, Donothing, ...). */
public class BeforeDoOperationEventArgs extends EventObject {
	private boolean cancel;
	private String cancelMessage;

	public BeforeDoOperationEventArgs(Object operation) {
		super(operation);
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public String getCancelMessage() {
		return cancelMessage;
	}

	public void setCancelMessage(String cancelMessage) {
		this.cancelMessage = cancelMessage;
	}
}
