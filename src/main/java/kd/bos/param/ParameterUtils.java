/*
 * Rebuilds parameter entities from stored JSON, and also saves parameter rows and renders an
 * entity as display text. Each serializeToDataEntity call makes a blank instance of the form's
 * entity type and fills field defaults through createDefaultEntity. It then deserializes the
 * stored JSON onto that same instance with ParamDcBinder and DcJsonSerializer, but only when the
 * JSON's "_Type_" matches the form, or lies on the same inheritance chain if inheritance is
 * allowed. Finally loadComplexProperty swaps stored basedata ids for loaded objects.
 * formatDynamicObjectToDataMap turns a loaded entity into name-to-text pairs, using formatTime and
 * getTime for time fields.
 */
package kd.bos.param;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FieldDefValue;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * 参数工具类，参数序列化使用
 */
public class ParameterUtils {

	private final static Log logger = LogFactory.getLog(ParameterUtils.class);

    /**
     * 将存储的数据集合转换为参数实体对象
     * @param data
     * @param formId
     * @return 参数对象
     * @see SerializationUtils
     */
    public static DynamicObject serializeToDataEntity (DynamicObjectCollection data, String formId) {
		// A blank formId returns null; otherwise the caller always gets at least a default-filled
		// instance.
		if (StringUtils.isNotBlank(formId)) {
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
            DynamicObject dataEntity = (DynamicObject) entityType.createInstance();
            // Defaults are written first because the deserializer writes into this same instance,
            // so fields absent from the JSON keep their defaults.
            createDefaultEntity(entityType, dataEntity);

			String jsonStr = null;
			// Only the first row is read, and only when its type has an FDATA property; otherwise
			// jsonStr stays null and the defaults are returned after loadComplexProperty.
			if (!CollectionUtils.isEmpty(data)) {
				DynamicObject dynamicObject = data.get(0);
				if (dynamicObject.getDataEntityType().getProperties().containsKey("FDATA")) {
					jsonStr = dynamicObject.getString("FDATA");
				}
			}

			if (StringUtils.isNotBlank(jsonStr)) {
				Map<String, Object> map = SerializationUtils.fromJsonString(jsonStr, Map.class);
				// This early return, and the one for a type mismatch below, skips
				// loadComplexProperty, so basedata defaults stay exactly as createDefaultEntity
				// set them.
				if (map == null) {
					logger.warn(String.format("formId不等于序列化type对应的值，则代表不同数据，直接返回空包，formId=%s, map=%s", formId, map));
					return dataEntity;
				}

				// The serialized "_Type_" must equal formId exactly; this overload never checks
				// inheritance.
				if (!StringUtils.equals((String) map.get("_Type_"),formId)) {
					logger.warn(String.format("formId不等于序列化type对应的值，则代表不同数据，直接返回空包，formId=%s, map=%s", formId, map));
					return dataEntity;
				}

				ParamDcBinder binder = new ParamDcBinder(entityType);
                DcJsonSerializer jser = new DcJsonSerializer(binder);
				dataEntity = (DynamicObject) jser.deserializeFromString(jsonStr, dataEntity);
			}

			loadComplexProperty(dataEntity);
			return dataEntity;
		}
    	return null;
    }

    /**
     * 将存储的数据集合转换为参数实体对象
     * @param data
     * @param formId
     * @return
     * @see SerializationUtils
     */
	public static DynamicObject serializeToDataEntity(String data, String formId) {
        // Delegates with inheritance off, so JSON whose "_Type_" differs from formId yields only
        // the defaults.
        return serializeToDataEntity(data, formId, false);
    }

    /**
     * 将存储的数据集合转换为参数实体对象
     * @param data
     * @param formId
     * @param allowInherit 是否支持继承
     * @return
     * @see SerializationUtils
     */
    public static DynamicObject serializeToDataEntity(String data, String formId, boolean allowInherit) {
        if (StringUtils.isNotBlank(formId)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
            DynamicObject dataEntity = (DynamicObject) entityType.createInstance();
            createDefaultEntity(entityType, dataEntity);
            ParamDcBinder binder;

            if (StringUtils.isNotBlank(data)) {
                Map<String, Object> map = SerializationUtils.fromJsonString(data, Map.class);
				if (map != null) {
					// A differing type is accepted only if one entity lies on the other's
					// inheritance path, checked through the entity metadata table.
					if (!StringUtils.equals((String) map.get("_Type_"), formId)) {

	                    if (!allowInherit) {
	                        logger.warn(String.format("formId不等于序列化type对应的值，则代表不同数据，直接返回空包，formId=%s, map=%s", formId, map));
	                        return dataEntity;
	                    }

	                    try {
	                        List<String> fnumbers = new ArrayList<>(2);// 查询两个实体的继承路径
	                        fnumbers.add(formId);
	                        fnumbers.add(String.valueOf(map.get("_Type_")));
	                        QFilter[] filters = new QFilter[]{new QFilter("number", "in", fnumbers)};

	                        // Both entity numbers are looked up together; the rows can come back
	                        // in either order, which is why the path comparison below tests both
	                        // directions.
	                        DynamicObjectCollection paramEntityMetaList = QueryServiceHelper.query("bos_entitymeta", "id,inheritpath", filters);
	                        List<String> fullInheritPath = new ArrayList<>(paramEntityMetaList.size());
	                        // Each row becomes its full path, meaning its inheritpath plus its own
	                        // id: inheritpath "A,B" with id "C" gives "A,B,C", and an empty
	                        // inheritpath gives just "C". Rows with a null inheritpath are
	                        // skipped.
	                        for (DynamicObject paramEntityMeta : paramEntityMetaList) {
	                            String inheritPath = paramEntityMeta.getString("inheritpath");
	                            if (inheritPath != null) {
	                                if (StringUtils.isEmpty(inheritPath)) {
	                                    fullInheritPath.add(paramEntityMeta.getString("id"));
	                                } else {
	                                    fullInheritPath.add(inheritPath + ',' + paramEntityMeta.getString("id"));
	                                }
	                            }
	                        }
	                        // Exactly two paths are required; an unknown number or a skipped null
	                        // path leaves fewer, and the defaults are returned.
	                        if (fullInheritPath.size() != 2) {
	                            logger.warn(String.format("实体类型查询有误，返回空实体对象，formId=%s", formId));
	                            return dataEntity;
	                        }

	                        String firstPath = fullInheritPath.get(0);
	                        String secondPath = fullInheritPath.get(1);
	                        boolean inherit;
	                        // Equal lengths need identical paths; otherwise the longer path must
	                        // start with the shorter one. For example, "A,B" and "A,B,C" pass,
	                        // meaning one entity derives from the other.
	                        if (firstPath.length() == secondPath.length()) {
	                            inherit = firstPath.equals(secondPath);
	                        } else if (firstPath.length() > secondPath.length()) {
	                            inherit = firstPath.startsWith(secondPath);
	                        } else {
	                            inherit = secondPath.startsWith(firstPath);
	                        }

	                        if (!inherit) {
	                            logger.warn(String.format("formId不等于序列化type对应的值，则代表不同数据，直接返回空包，formId=%s, map=%s", formId, map));
	                            return dataEntity;
	                        }

	                        binder = new ParamDcBinder(entityType);
	                        DcJsonSerializer jser = new DcJsonSerializer(binder);
	                        dataEntity = (DynamicObject) jser.deserializeFromString(data, dataEntity);
	                    } catch (Exception e) {
	                        logger.error(e.getMessage());
	                        return dataEntity;
	                    }
	                } else {
	                    binder = new ParamDcBinder(entityType);
	                    DcJsonSerializer jser = new DcJsonSerializer(binder);
	                    dataEntity = (DynamicObject) jser.deserializeFromString(data, dataEntity);
	                }
				} else {
					// JSON that does not parse into a map yields the defaults, again without
					// loadComplexProperty.
					logger.warn(String.format("JSON字符串转换失败，返回空实体对象，formId=%s", formId));
					return dataEntity;
				}

            }

            loadComplexProperty(dataEntity);
            return dataEntity;
        }
        return null;
    }

    /**
     * 创建默认的对象
     * @param mainEntityType - 实体对象类型
     * @param dataEntity
     * @return
     */
	public static DynamicObject createDefaultEntity(MainEntityType mainEntityType, DynamicObject dataEntity){

		// Only FieldProp and BasedataProp properties get defaults; every other property keeps what
		// createInstance gave it, and the same instance is returned.
		DataEntityPropertyCollection propertyCollection = mainEntityType.getProperties();
		for (IDataEntityProperty property : propertyCollection) {
			if (property instanceof FieldProp) {
				// The "showcontent" field is left without a default.
				if("showcontent".equals(property.getName())){
					continue;
				}
				Object defValue = ((FieldProp) property).getDefValue();
				// For date-time fields, a structured default overrides the plain one. Any variable
				// name means the current time; otherwise the formula is parsed as shown below.
				if( property instanceof DateTimeProp  ){
					FieldDefValue fieldDefValue = ((FieldProp) property).getDefValue2();
					if( fieldDefValue != null ){
						String varName = fieldDefValue.getVarName();
						if( varName !=null){
							defValue = new Date();
						} else {
							String formula = fieldDefValue.getFormula();
							// The text between the first '(' and the first ')' is split on commas
							// into value, pattern and time zone, and each part loses its first and
							// last character (its quotes). A formula shaped like f('v','p','z')
							// therefore parses v with pattern p in zone z.
							String[] formatData = formula.substring(formula.indexOf('(') + 1,formula.indexOf(')')).split(",");
							SimpleDateFormat dateformat = new SimpleDateFormat(formatData[1].substring(1, formatData[1].length()-1));
							dateformat.setTimeZone(TimeZone.getTimeZone(formatData[2].substring(1,formatData[2].length() -1)));
							try {
								defValue = dateformat.parse(formatData[0].substring(1, formatData[0].length()-1));
							} catch (ParseException e) {
								// If parsing fails, the plain getDefValue value is kept.
								logger.error(e);
							}
						}
					}							
				}
				// This runs for every FieldProp, so a field with no default is explicitly set to
				// null.
				dataEntity.set(property, defValue);
			} else if( property instanceof BasedataProp) {

				// A structured default is resolved to a loaded basedata object and is set only
				// when the load finds one; otherwise a non-blank plain default is stored unchanged
				// as a string.
				FieldDefValue fieldDefValue = ((IFieldHandle)property).getDefValue2();
				String defValue = ((BasedataProp)property).getDefValue();
				if( fieldDefValue != null ){
					DynamicObjectType type = ((BasedataProp)property).getDynamicComplexPropertyType();
					DynamicObject val = getBasedata(type,fieldDefValue.getFuncParameter());
					if( val != null ) {
						dataEntity.set(property, val);
					}
				} else if( StringUtils.isNotBlank(defValue)){
					dataEntity.set(property, ((BasedataProp)property).getDefValue());
				}
			}
		}

		return dataEntity;
	}
	/**
	 * Reads "id" from the JSON parameter, loads that single id from the business data cache and
	 * returns the first non-null value, or null when nothing is found.
	 */
	private static DynamicObject getBasedata(DynamicObjectType type,String basedata){
		Map<String,Object> basedataMap = SerializationUtils.fromJsonString(basedata, Map.class);
		Object id = basedataMap.get("id");
		DynamicObject ret = null;
		Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache(new Object[] { id }, type);
		if( !result.isEmpty() ) {
			for(Map.Entry<Object, DynamicObject> entry:result.entrySet()) {
				if( entry.getValue() != null) {
					ret = entry.getValue();
					break;
				}
			}
		}

		return ret;
	}
    /**
     * 将参数中的基础资料数据赋值为参数对象
     * @param dataEntity
     */
    public static void loadComplexProperty(DynamicObject dataEntity) {
		DataEntityPropertyCollection properties = dataEntity.getDynamicObjectType().getProperties();
		// One id list is reused for all multi-basedata properties and cleared before each one.
		List<Object> ids = new ArrayList<>(16);
		for (IDataEntityProperty property : properties) {
			if (property instanceof BasedataProp) {
				BasedataProp basedataProp = (BasedataProp) property;
				// The runtime complex type comes first; item-class properties fall back to their
				// declared type when the entity gives none.
				BasedataEntityType dt = (BasedataEntityType) basedataProp.getComplexType(dataEntity);
				if (dt == null && basedataProp instanceof ItemClassProp) {
					dt = (BasedataEntityType) ((ItemClassProp) basedataProp).getComplexType();
				}
				Object id = dataEntity.get(basedataProp.getRefIdProp());
		     	// A load happens only when a type is known, the id is non-null and the property's
		     	// value comparator returns false for the id.
		     	if (dt != null && id != null
						&& !basedataProp.getValueComparator().compareValue(id)) {
					// 存储的id类型与基础资料主键类型不一致时，先转换为主键类型再读取
					if (dt != null && dt.getPrimaryKey() != null && id.getClass() != dt.getPrimaryKey().getPropertyType()) {
						// The id is converted to the primary key's class, for example a String to
						// a Long, so the objs.get(id) lookup below uses the same key class as the
						// cache result.
						id = ConvertUtils.convert(id, dt.getPrimaryKey().getPropertyType());
					}
					try {
						Map<Object, DynamicObject> objs = BusinessDataReader.loadFromCache(new Object[] { id }, dt);
						DynamicObject dynamicObject = objs.get(id);
						// An id the cache does not return sets the property to null; a runtime
						// failure is logged and leaves the old value in place.
						dataEntity.set(property, dynamicObject);
					}
					catch (RuntimeException e) {
						logger.error(e);
					}
				}
			} else if (property instanceof MulBasedataProp) {
                BasedataProp basedataProp = (BasedataProp) ((MulBasedataProp) property).getRefBaseProp();
                BasedataEntityType dt = (BasedataEntityType) basedataProp.getDynamicComplexPropertyType();
                String refId = basedataProp.getRefIdProp().getName();
                DynamicObjectCollection col = (DynamicObjectCollection) dataEntity.get(property.getName());
                ids.clear();
                // The ids are collected before the collection is cleared, because the rows are
                // rebuilt from them.
                for (DynamicObject obj : col) {
                    ids.add(obj.get(refId));
                }
				DynamicObjectCollection collection = (DynamicObjectCollection) property.getValue(dataEntity);
				collection.clear();
				// Rows are rebuilt from the loaded map, so ids that fail to load are dropped,
				// duplicate ids collapse into one row, and row order follows the map's iteration.
				Map<Object, DynamicObject> objs = BusinessDataReader.loadFromCache(ids.toArray(), dt);
				for (DynamicObject obj : objs.values()) {
					DynamicObject newObj = new DynamicObject(((MulBasedataProp) property).getDynamicCollectionItemPropertyType());
					newObj.set("FBasedataId", obj);
					newObj.set("FBasedataId_id", obj.get(dt.getPrimaryKey().getName()));
					collection.add(newObj);
				}
				dataEntity.set(property, collection);
			}
		}
	}

	/**
	 * 保存或更新参数数据
	 * @param params
	 * @param sql
	 * @param isUpdate
	 */
	public static void saveOrUpdateParam(List<SqlParameter> params, String sql, boolean isUpdate) {
		// The statement runs in a new transaction of its own on the basedata route; isUpdate
		// chooses DB.update over DB.execute.
		try (TXHandle handle = TX.requiresNew()) {
			if (isUpdate) {
				DB.update(DBRoute.basedata, sql, params.toArray(new SqlParameter[params.size()]));
			} else {
				DB.execute(DBRoute.basedata, sql, params.toArray(new SqlParameter[params.size()]));
			}
		}
	}

	/**
	 * Builds a map from property name to a display value, using the caller's short and long date
	 * formats; most branches produce strings.
	 */
	public static Map<String,Object> formatDynamicObjectToDataMap(SimpleDateFormat shortTimeFormat, SimpleDateFormat longTimeFormat, MainEntityType entityType, DynamicObject dataEntity){

		Map<String, IDataEntityProperty> properties = entityType.getAllFields();
		Map<String,Object> dataMap = new HashMap<>();
		List<Object> ids = new ArrayList<>(10);
		for (IDataEntityProperty dep : properties.values()) {
			Object obj = dataEntity.get(dep);
			// A null simple property becomes "" and skips all type-specific formatting.
			if( obj == null && dep instanceof DynamicSimpleProperty ){
				dataMap.put(dep.getName(), "");
				continue;
			}

			// The referenced record is loaded by its id and its name property is shown; any
			// runtime failure, such as a missing record, is logged and shown as "".
			if (dep instanceof BasedataProp) {
				try {
					MainEntityType dt = EntityMetadataCache.getDataEntityType(((BasedataProp) dep).getBaseEntityId());
					DynamicObject dynamicObject = BusinessDataReader.loadSingle(dataEntity.get(((BasedataProp) dep).getRefIdProp()), dt);
					BasedataEntityType basedataDT = (BasedataEntityType)dynamicObject.getDynamicObjectType();
					IDataEntityProperty nameProp = basedataDT.findProperty(basedataDT.getNameProperty());
					dataMap.put(dep.getName(), nameProp.getValueFast(dynamicObject).toString());
				} catch ( RuntimeException e ) {
					logger.error(e);
					dataMap.put(dep.getName(), "");
				}
				continue;
			} else if( dep instanceof MulBasedataProp ){
				// The names of all referenced records are joined with ";".
				BasedataProp basedataProp = (BasedataProp)((MulBasedataProp) dep).getRefBaseProp();
				BasedataEntityType dt = (BasedataEntityType) basedataProp.getDynamicComplexPropertyType();
				String refId = basedataProp.getRefIdProp().getName();
				DynamicObjectCollection col = (DynamicObjectCollection) dataEntity.get(dep.getName());
				ids.clear();
				for (DynamicObject rowObj : col) {
					ids.add(rowObj.get(refId));
				}
				DynamicObject[] dynamicObjects = BusinessDataReader.load(ids.toArray(), dt, Boolean.TRUE);
				IDataEntityProperty nameProp = dt.findProperty(dt.getNameProperty());
				List<String> returnValues = new ArrayList<>(16);
				for(DynamicObject dynamicObject : dynamicObjects) {
					returnValues.add(dynamicObject.get(nameProp.getName()).toString());
				}
				dataMap.put(dep.getName(), String.join(";", returnValues));
			} else if( dep instanceof MulComboProp ){
				// The stored value is a comma-separated list. Names follow the combo item order,
				// not the stored order, and are space-separated: ",a,b," with items a to X and b
				// to Y gives "X Y".
				String selectText = obj == null ? "" :obj.toString();
				String[] selectVal = selectText.split(",");
				StringBuilder value = new StringBuilder();
				List<ValueMapItem> items = ((ComboProp)dep).getComboItems();
				for (ValueMapItem item : items) {
					for (String val : selectVal) {
						if (item.getValue().equals(val)) {
							value.append(' ').append(item.getName().getLocaleValue());
							break;
						}
					}
				}
				dataMap.put(dep.getName(), value.toString().trim());
			} else if( dep instanceof ComboProp ){
				List<ValueMapItem> items = ((ComboProp)dep).getComboItems();
				for (ValueMapItem comboItem : items) {
					// If no item matches, no entry is added for this property at all, unlike the
					// other branches.
					if( comboItem.getValue().equals(obj) ){
						dataMap.put(dep.getName(),comboItem.getName().getLocaleValue());
					}
				}
			} else if( dep instanceof BooleanProp ){
				// Only the Boolean.FALSE instance gives the "no" text; any other value gives the
				// "yes" text.
				dataMap.put(dep.getName(), obj == Boolean.FALSE ? ResManager.loadKDString("否","ParameterHelper_0", "bos-dao" ):ResManager.loadKDString("是","ParameterHelper_1", "bos-dao" ));
			} else if( dep instanceof DateProp ){
				dataMap.put(dep.getName(), shortTimeFormat.format(obj));
			} else if( dep instanceof DateTimeProp ){
				dataMap.put(dep.getName(), longTimeFormat.format(obj));
			} else if(dep instanceof TimeProp){
				// Both null and -1 mean no time and become ""; any other value is treated as
				// seconds since midnight.
				dataMap.put(dep.getName(),null == obj || obj.equals(-1)? "":formatTime(Integer.parseInt(obj.toString())));
			} else {
				// Null, a BigDecimal equal to zero at any scale, a value equal to Integer 0 and
				// the string "{}" are all shown as "".
				if( null == obj
						|| ( obj instanceof BigDecimal && ((BigDecimal)obj).compareTo(BigDecimal.ZERO) == 0 )
						|| obj.equals(0)
						|| "{}".equals(obj) ){
					obj = "";
				}
				dataMap.put(dep.getName(),obj);
			}
		}
		return dataMap;
	}

	/**
	 * 根据用户设置的时间格式格式化时间
	 * @param time
	 * @return 格式化后的时间字符串
	 */
	public static String formatTime(Integer time){
		// Seconds become an "HH:mm:ss" string, which is parsed and then re-formatted with the
		// current user's "timeFormat" pattern from the internationalization service. A parse
		// failure returns "".
		if (time == null || time < 0) {
			return "";
		}
		String result = getTime(time);
		IInteService inteService = ServiceFactory.getService(IInteService.class);
		Long userId = RequestContext.get().getCurrUserId();
		Map<String,String> timeFormat = inteService.getTimeFormat(userId);
		try {
			Date data = new SimpleDateFormat("HH:mm:ss").parse(result);
			return new SimpleDateFormat(timeFormat.get("timeFormat")).format(data);
		}catch (ParseException e) {
			return "";
		}
	}

	/**
	 * 将秒转化为为标准时间
	 * @param time
	 * @return 标准时间
	 */
	private static String getTime(Integer time){
		// Negative or null input returns "0"; formatTime never reaches this case because it checks
		// first.
		if(time == null || time < 0){
			return "0";
		}else{
			// Seconds are split into hours, minutes and seconds, each zero-padded to two digits:
			// 3725 gives 1 hour, 125 remaining, then 2 minutes and 5 seconds, so "01:02:05". Hours
			// are not capped at 24.
			Integer hour = time/3600;
			time = time % 3600;
			Integer minutes = time/60;
			Integer second = time % 60;
			return (hour < 10 ? "0" : "") + hour+":"+(minutes < 10 ? "0" : "") + minutes+":"+(second < 10 ? "0" : "") + second;
		}
	}
	
}
