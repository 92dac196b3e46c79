// A stand-in for the platform's EntityItem.
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;

/** One element of an entity definition (the entity itself or a field). */
public class EntityItem<T> {
	private String key;
	private LocaleString name;

	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public String getId() { return key; }
	public LocaleString getName() { return name; }
	public void setName(LocaleString name) { this.name = name; }
}
