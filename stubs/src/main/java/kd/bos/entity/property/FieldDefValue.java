// A stand-in for the platform's FieldDefValue.
package kd.bos.entity.property;

/** A structured default: a variable name (e.g. the current time), or a formula and its function parameter. */
public class FieldDefValue {
	private final String varName;
	private final String formula;
	private final String funcParameter;

	public FieldDefValue(String varName, String formula, String funcParameter) {
		this.varName = varName;
		this.formula = formula;
		this.funcParameter = funcParameter;
	}

	public String getVarName() { return varName; }
	public String getFormula() { return formula; }
	public String getFuncParameter() { return funcParameter; }
}
