// A stand-in for the platform's OperateOption.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/** Named text variables handed to an operation. */
public class OperateOption {
	private final Map<String, String> variables = new HashMap<>();

	public static OperateOption create() {
		return new OperateOption();
	}

	public Map<String, String> getVariables() {
		return variables;
	}

	public void setVariableValue(String name, String value) {
		variables.put(name, value);
	}

	public String getVariableValue(String name) {
		return variables.get(name);
	}

	public boolean containsVariable(String name) {
		return variables.containsKey(name);
	}
}
