// A stand-in for the platform's FieldDefValue.
package kd.bos.entity.property;

/** A structured default: a variable name (e.g. the current time), or a formula and its function parameter. */
public class FieldDefValue {
	private String varName;
	private String formula;
	private String funcParameter;

	public FieldDefValue() {
	}

	public FieldDefValue(String varName, String formula, String funcParameter) {
		this.varName = varName;
		this.formula = formula;
		this.funcParameter = funcParameter;
	}

	public String getVarName() { return varName; }
	public void setVarName(String varName) { this.varName = varName; }
	public String getFormula() { return formula; }
	public void setFormula(String formula) { this.formula = formula; }
	public String getFuncParameter() { return funcParameter; }
	public void setFuncParameter(String funcParameter) { this.funcParameter = funcParameter; }
}
