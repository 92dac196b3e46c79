// A stand-in for the platform's EntityMetadataCache.
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldDefValue;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PrintCountProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.metadata.dao.MetadataDao;

/**
 * Entity types built from metadata JSON (MetadataDao.loadJson), cached by number. Primary key "id"
 * (Long, column FID or FENTRYID for entry rows, unless a field "id" gives its type and column), then the fields in order; a
 * basedata field x is followed by x_id. An entry or multi-basedata field with a "table" keeps its rows there (key FENTRYID
 * or FPKID, a multi-basedata row's reference in FBASEDATAID). An entity with "nameProperty"/"numberProperty" or model type
 * BaseFormModel is a BasedataEntityType.
 */
public class EntityMetadataCache {
	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

	public static MainEntityType getDataEntityType(String number) {
		MainEntityType type = TYPES.get(number);
		if (type == null) {
			Map<String, Object> json = MetadataDao.loadJson(number);
			if (json == null) {
				throw new KDException(new ErrorCode("bos.metadata.notfound", "Entity metadata %s not found."), number);
			}
			type = build(number, json);
			TYPES.put(number, type);
		}
		return type;
	}

	/** Forgets the built types (metadata changed). */
	public static void clear() {
		TYPES.clear();
	}

	@SuppressWarnings("unchecked")
	private static MainEntityType build(String number, Map<String, Object> json) {
		boolean basedata = json.containsKey("nameProperty") || json.containsKey("numberProperty")
				|| "BaseFormModel".equals(json.get("modelType"));
		MainEntityType type = basedata ? new BasedataEntityType(number) : new MainEntityType(number);
		if (basedata) {
			BasedataEntityType bt = (BasedataEntityType) type;
			bt.setNameProperty((String) json.getOrDefault("nameProperty", "name"));
			bt.setNumberProperty((String) json.getOrDefault("numberProperty", "number"));
		}
		type.setAlias((String) json.get("table"));
		type.setAppId((String) json.get("appId"));
		List<Map<String, Object>> fields = (List<Map<String, Object>>) json.getOrDefault("fields", new ArrayList<>());
		registerPrimaryKey(type, fields, "FID");
		addFields(type, type, fields);
		return type;
	}

	private static void registerPrimaryKey(DynamicObjectType type, List<Map<String, Object>> fields, String column) {
		Map<String, Object> idField = fields.stream().filter(f -> "id".equalsIgnoreCase((String) f.get("key"))).findFirst().orElse(Map.of());
		boolean textId = "text".equalsIgnoreCase((String) idField.get("type"));
		DynamicSimpleProperty pk = new DynamicSimpleProperty("id", textId ? String.class : Long.class, textId ? null : 0L);
		pk.setAlias((String) idField.getOrDefault("column", column));
		type.registerProperty(pk);
		type.setPrimaryKey(pk);
	}

	@SuppressWarnings("unchecked")
	private static void addFields(MainEntityType main, DynamicObjectType owner, List<Map<String, Object>> fields) {
		List<Map<String, Object>> timeRanges = new ArrayList<>();
		for (Map<String, Object> f : fields) {
			String key = (String) f.get("key");
			String kind = String.valueOf(f.getOrDefault("type", "text")).toLowerCase(Locale.ROOT);
			if ("id".equalsIgnoreCase(key)) {
				continue;
			}
			if ("timerange".equals(kind)) {
				timeRanges.add(f);
				continue;
			}
			if ("entry".equals(kind)) {
				DynamicObjectType itemType = new DynamicObjectType(key);
				itemType.setAlias((String) f.get("table"));
				List<Map<String, Object>> itemFields = (List<Map<String, Object>>) f.getOrDefault("fields", new ArrayList<>());
				registerPrimaryKey(itemType, itemFields, "FENTRYID");
				addFields(main, itemType, itemFields);
				setCommon(owner.registerProperty(new EntryProp(key, itemType)), f);
				continue;
			}
			DynamicProperty prop = createProp(kind, key, f);
			setCommon(owner.registerProperty(prop), f);
			main.addField(prop);
			if (prop instanceof BasedataProp) {
				BasedataProp bp = (BasedataProp) prop;
				bp.getRefIdProp().setAlias(bp.getAlias());
				owner.registerProperty(bp.getRefIdProp());
				bp.setDefValue(f.get("default") == null ? null : String.valueOf(f.get("default")));
				bp.setDefValue2(defValue2(f));
			} else if (prop instanceof FieldProp) {
				FieldProp fp = (FieldProp) prop;
				Object def = DcBinder.convert(f.get("default"), fp.getPropertyType());
				fp.setDefValue(def == null && fp instanceof BooleanProp ? Boolean.FALSE : def);
				if (def != null) {
					fp.setDefaultValue(def);
				}
				fp.setDefValue2(defValue2(f));
			} else if (prop instanceof MulBasedataProp && f.get("table") != null) {
				MulBasedataProp mp = (MulBasedataProp) prop;
				mp.getItemType().setAlias((String) f.get("table"));
				registerPrimaryKey(mp.getItemType(), List.of(), "FPKID");
				mp.getRefBaseProp().setAlias("FBASEDATAID");
			}
		}
		for (Map<String, Object> f : timeRanges) {
			for (String k : new String[] { (String) f.get("start"), (String) f.get("end") }) {
				if (k != null && owner.getProperty(k) == null) {
					DateProp date = new DateProp();
					date.setName(k);
					owner.registerProperty(date);
					main.addField(date);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static DynamicProperty createProp(String kind, String key, Map<String, Object> f) {
		String entity = (String) f.get("entity");
		FieldProp fp;
		switch (kind) {
		case "basedata":
			return new BasedataProp(key, entity);
		case "org":
			return new OrgProp(key, entity);
		case "itemclass":
			return new ItemClassProp(key, entity, (String) f.get("typeField"));
		case "mulbasedata":
			return new MulBasedataProp(key, entity);
		case "attachment":
			return new AttachmentProp(key);
		case "boolean":
		case "checkbox":
			fp = new BooleanProp();
			break;
		case "combo":
		case "mulcombo":
			ComboProp combo = "combo".equals(kind) ? new ComboProp() : new MulComboProp();
			for (Map<String, Object> item : (List<Map<String, Object>>) f.getOrDefault("items", new ArrayList<>())) {
				combo.getComboItems().add(new ValueMapItem(String.valueOf(item.get("value")), MetadataDao.toLocaleString(item.get("name"))));
			}
			fp = combo;
			break;
		case "date":
			fp = new DateProp();
			break;
		case "datetime":
			fp = new DateTimeProp();
			break;
		case "time":
			fp = new TimeProp();
			break;
		case "decimal":
			fp = new FieldProp(key, BigDecimal.class, BigDecimal.ZERO);
			break;
		case "integer":
			fp = new FieldProp(key, Integer.class, 0);
			break;
		case "long":
			fp = new FieldProp(key, Long.class, 0L);
			break;
		case "printcount":
			fp = new PrintCountProp();
			break;
		case "mulilangtext":
			fp = new MuliLangTextProp();
			break;
		default:
			fp = new TextProp();
		}
		fp.setName(key);
		return fp;
	}

	private static void setCommon(DynamicProperty prop, Map<String, Object> f) {
		prop.setDisplayName(MetadataDao.toLocaleString(f.getOrDefault("name", f.get("key"))));
		prop.setAlias((String) f.get("column"));
		prop.setMustInput(Boolean.TRUE.equals(f.get("mustInput")));
	}

	@SuppressWarnings("unchecked")
	private static FieldDefValue defValue2(Map<String, Object> f) {
		Map<String, Object> d = (Map<String, Object>) f.get("defValue2");
		return d == null ? null : new FieldDefValue((String) d.get("varName"), (String) d.get("formula"),
				d.get("funcParameter") instanceof String || d.get("funcParameter") == null ? (String) d.get("funcParameter")
						: kd.bos.dataentity.serialization.SerializationUtils.toJsonString(d.get("funcParameter")));
	}
}
