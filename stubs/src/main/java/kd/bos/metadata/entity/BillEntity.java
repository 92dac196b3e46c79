// A stand-in for the platform's BillEntity.
package kd.bos.metadata.entity;

/** A bill's root entity; getBillParameter() is the number of its bill parameter form. */
public class BillEntity extends MainEntity {
	private String billParameter;

	public BillEntity(String billParameter) {
		this.billParameter = billParameter;
	}

	public String getBillParameter() { return billParameter; }
	public void setBillParameter(String billParameter) { this.billParameter = billParameter; }
}
