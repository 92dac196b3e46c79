// A stand-in for the platform's BillEntity.
package kd.bos.metadata.entity;

/** A bill's root entity; getBillParameter() is the number of its bill parameter form. */
public class BillEntity extends MainEntity {
	private final String billParameter;

	public BillEntity(String billParameter) {
		this.billParameter = billParameter;
	}

	public String getBillParameter() { return billParameter; }
}
