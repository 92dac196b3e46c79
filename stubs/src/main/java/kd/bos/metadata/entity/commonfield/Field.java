// A stand-in for the platform's Field.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

/** A field of an entity definition; getType() is its JSON type. */
public class Field<T> extends EntityItem<T> {
	private String type;

	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
}
