// A stand-in for the platform's OrgProp.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
	public OrgProp(String name, String baseEntityId) {
		super(name, baseEntityId == null ? "bos_org" : baseEntityId);
	}
}
