// A stand-in for the platform's ValueMapItem.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** One combo item: stored value and shown name. */
public class ValueMapItem {
	private final String value;
	private final LocaleString name;

	public ValueMapItem(String value, LocaleString name) {
		this.value = value;
		this.name = name;
	}

	public String getValue() { return value; }
	public LocaleString getName() { return name; }
}
