// A stand-in for the platform's DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
	private String name;
	private String alias;
	private DynamicSimpleProperty primaryKey;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

	public DynamicObjectType() {
	}

	public DynamicObjectType(String name) {
		this.name = name;
	}

	public String getName() { return name; }
	public String getAlias() { return alias; }
	public void setAlias(String alias) { this.alias = alias; }
	public DynamicSimpleProperty getPrimaryKey() { return primaryKey; }
	public void setPrimaryKey(DynamicSimpleProperty primaryKey) { this.primaryKey = primaryKey; }

	@Override
	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	public <T extends DynamicProperty> T registerProperty(T property) {
		property.setParent(this);
		property.setOrdinal(properties.size());
		properties.add(property);
		return property;
	}

	public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty property) {
		return registerProperty(property);
	}

	public DynamicProperty getProperty(String name) {
		return (DynamicProperty) properties.get(name);
	}

	public IDataEntityProperty findProperty(String name) {
		return properties.get(name);
	}

	public DynamicObject createInstance() {
		return new DynamicObject(this);
	}
}
