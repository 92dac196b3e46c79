// A stand-in for the platform's EntityMetadata.
package kd.bos.metadata.entity;

import java.util.List;

import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata {
	private final List<EntityItem<?>> items;

	public EntityMetadata(List<EntityItem<?>> items) {
		this.items = items;
	}

	public List<EntityItem<?>> getItems() { return items; }

	public MainEntity getRootEntity() {
		return (MainEntity) items.get(0);
	}

	public Field<?> getFieldByKey(String key) {
		for (EntityItem<?> item : items) {
			if (item instanceof Field && key != null && key.equalsIgnoreCase(item.getKey())) {
				return (Field<?>) item;
			}
		}
		return null;
	}
}
