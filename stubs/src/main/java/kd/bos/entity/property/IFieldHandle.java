// A stand-in for the platform's IFieldHandle.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;

/** A field of a form (as opposed to the id and id-of-reference properties). */
public interface IFieldHandle {
	FieldDefValue getDefValue2();

	default List<FilterField> createFilterFields(MainEntityType entityType) {
		List<FilterField> fields = new ArrayList<>(1);
		fields.add(new FilterField((IDataEntityProperty) this));
		return fields;
	}
}
