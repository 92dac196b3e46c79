// A stand-in for the platform's FormDataModel.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A page's data: one DynamicObject of the form's MainEntityType. setValue converts the value to the
 * field's type (ids of basedata fields load the referenced object) and, outside beginInit/endInit,
 * tells the page's plugins about a change through propertyChanged.
 */
public class FormDataModel extends AbstractFormDataModel {
	protected final FormView view;
	protected final MainEntityType type;
	protected DynamicObject data;
	private int initDepth;

	public FormDataModel(FormView view, MainEntityType type) {
		this.view = view;
		this.type = type;
	}

	public void createNewData() {
		data = type == null ? null : type.createInstance();
	}

	/** The stored record of the primary key. */
	public void load(Object pkId) {
		data = BusinessDataServiceHelper.loadFromCache(new Object[] { pkId }, type.getName()).values().iterator().next();
	}

	@Override
	public DynamicObject getDataEntity() {
		return data;
	}

	@Override
	public MainEntityType getDataEntityType() {
		return data != null && data.getDataEntityType() instanceof MainEntityType ? (MainEntityType) data.getDataEntityType() : type;
	}

	@Override
	public Object getValue(String key) {
		return getValue(key, -1);
	}

	public Object getValue(String key, int row) {
		DynamicObject target = target(key, row, false);
		return target == null ? null : target.get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		setValue(key, value, -1);
	}

	@Override
	public void setValue(String key, Object value, int row) {
		DynamicObject target = target(key, row, true);
		if (target == null) {
			return;
		}
		IDataEntityProperty prop = target.getDataEntityType().getProperties().get(key);
		Object old = target.get(prop);
		Object nv = convert(prop, value);
		target.set(prop, nv);
		if (initDepth == 0 && (prop instanceof MulBasedataProp || !same(old, nv))) {
			view.firePropertyChanged(new PropertyChangedArgs(prop, new ChangeData[] { new ChangeData(old, nv) }));
		}
	}

	@Override
	public void initValue(String key, Object value) {
		beginInit();
		try {
			setValue(key, value);
		} finally {
			endInit();
		}
	}

	@Override
	public void beginInit() {
		initDepth++;
	}

	@Override
	public void endInit() {
		initDepth = Math.max(0, initDepth - 1);
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		return data == null ? null : data.getDynamicObjectCollection(entryKey);
	}

	@Override
	public DynamicObjectCollection getEntityEntity(String entryKey) {
		return getEntryEntity(entryKey);
	}

	@Override
	public void deleteEntryData(String entryKey) {
		getEntryEntity(entryKey).clear();
	}

	@Override
	public void deleteEntryRows(String entryKey, int[] rows) {
		DynamicObjectCollection entry = getEntryEntity(entryKey);
		int[] sorted = rows.clone();
		java.util.Arrays.sort(sorted);
		for (int i = sorted.length - 1; i >= 0; i--) {
			entry.remove(sorted[i]);
		}
	}

	@Override
	public void batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
		DynamicObjectCollection entry = getEntryEntity(entryKey);
		for (Object[] rowValues : values.getRows()) {
			DynamicObject row = entry.addNew();
			for (int i = 0; i < values.getFields().size() && i < rowValues.length; i++) {
				IDataEntityProperty prop = row.getDataEntityType().getProperties().get(values.getFields().get(i));
				if (prop != null) {
					row.set(prop, convert(prop, rowValues[i]));
				}
			}
		}
	}

	/** The data is held in the entity itself; nothing to refresh. */
	@Override
	public void updateCache() {
	}

	@Override
	public void updateEntryCache(DynamicObjectCollection rows) {
	}

	/** The header entity, or the given row (row >= 0, created on demand) of the entry holding the field; null if no such field. */
	private DynamicObject target(String key, int row, boolean create) {
		if (data == null) {
			return null;
		}
		if (row < 0) {
			return data.getDataEntityType().getProperties().containsKey(key) ? data : null;
		}
		for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
			Object v = data.get(p);
			if (!(p instanceof MulBasedataProp) && v instanceof DynamicObjectCollection
					&& ((DynamicObjectCollection) v).getDynamicObjectType().getProperties().containsKey(key)) {
				DynamicObjectCollection entry = (DynamicObjectCollection) v;
				while (create && entry.size() <= row) {
					entry.addNew();
				}
				return row < entry.size() ? entry.get(row) : null;
			}
		}
		return null;
	}

	protected Object convert(IDataEntityProperty prop, Object value) {
		if (prop instanceof MulBasedataProp) {
			DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) data.get(prop)).getDynamicObjectType(), null);
			for (Object id : toList(value)) {
				DynamicObject row = rows.addNew();
				row.set("fbasedataid", id instanceof DynamicObject ? id : load(((MulBasedataProp) prop).getBaseEntityId(), id));
			}
			return rows;
		}
		if (value == null || value instanceof DynamicObject) {
			return value;
		}
		if (prop instanceof BasedataProp) {
			return load(((BasedataProp) prop).getBaseEntityId(), value);
		}
		if (value instanceof Collection && prop.getPropertyType() == String.class) {
			return ((Collection<?>) value).stream().map(String::valueOf).collect(Collectors.joining(","));
		}
		return DcBinder.convert(value, prop.getPropertyType());
	}

	private static List<?> toList(Object value) {
		if (value == null) {
			return new ArrayList<>();
		}
		if (value instanceof Object[]) {
			return List.of((Object[]) value);
		}
		return value instanceof Collection ? new ArrayList<>((Collection<?>) value) : List.of(value);
	}

	/** The referenced object by primary key (converted to the key's type), or null when not found. */
	private static DynamicObject load(String entityId, Object id) {
		if (entityId == null || "".equals(id)) {
			return null;
		}
		Object pk = DcBinder.convert(id, EntityMetadataCache.getDataEntityType(entityId).getPrimaryKey().getPropertyType());
		Map<Object, DynamicObject> found = BusinessDataServiceHelper.loadFromCache(new Object[] { pk }, entityId);
		return found == null || found.isEmpty() ? null : found.values().iterator().next();
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof DynamicObject && b instanceof DynamicObject) {
			return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
		}
		return Objects.equals(a, b);
	}
}
