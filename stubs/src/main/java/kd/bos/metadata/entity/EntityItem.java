// A stand-in for the platform's EntityItem.
package kd.bos.metadata.entity;

/** One element of an entity definition (the entity itself or a field). */
public class EntityItem<T> {
	private String key;

	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
}
