// A stand-in for the platform's FilterField.
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;

/** A field offered as a filter grid column. */
public class FilterField {
	private final IDataEntityProperty fieldProp;

	public FilterField(IDataEntityProperty fieldProp) {
		this.fieldProp = fieldProp;
	}

	public IDataEntityProperty getFieldProp() {
		return fieldProp;
	}

	public boolean isFieldPropAliasEmpty() {
		return StringUtils.isBlank(fieldProp.getAlias());
	}

	public Map<String, Object> createFilterColumn() {
		Map<String, Object> column = new LinkedHashMap<>();
		column.put("fieldName", fieldProp.getName());
		column.put("caption", fieldProp.getDisplayName() == null ? fieldProp.getName() : fieldProp.getDisplayName().toString());
		return column;
	}
}
