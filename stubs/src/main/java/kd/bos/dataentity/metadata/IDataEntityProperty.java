// A stand-in for the platform's IDataEntityProperty.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
	String getName();

	LocaleString getDisplayName();

	IDataEntityType getParent();

	Class<?> getPropertyType();

	String getAlias();

	Object getValue(Object dataEntity);

	Object getValueFast(Object dataEntity);

	void setValue(Object dataEntity, Object value);
}
