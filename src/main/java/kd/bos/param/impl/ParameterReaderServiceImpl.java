package kd.bos.param.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParamDcBinder;
import kd.bos.param.ParameterCache;
import kd.bos.param.ParameterReader;
import kd.bos.param.ParameterUtils;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 参数读取服务：stored parameters of T_BAS_SYSPARAMETER, read through ParameterCache, and the
 * custom parameters, held per request in ThreadCache.
 */
public class ParameterReaderServiceImpl implements IParameterReaderService {

	/**
	 * The stored parameter of the cloud or app (or of the public form when neither is set) for the
	 * view type, org and books, rebuilt as an entity of its form; no stored row gives the defaults.
	 * Null when no parameter form is bound.
	 */
	public DynamicObject getSystemParameter(AppParam appParam) {
		AppParam key = getStorageKey(appParam);
		if (key == null) {
			return null;
		}
		DynamicObjectCollection rows = QueryServiceHelper.query("bos_svc_sysparameter", "FDATA", getStorageFilters(key));
		return ParameterUtils.serializeToDataEntity(rows, key.getFormId());
	}

	/**
	 * The stored row's identity: parameter id (in paramId), form id, view type, org and books. A
	 * public parameter is stored under its form id with view type "0", org 0 and books 0.
	 */
	static AppParam getStorageKey(AppParam appParam) {
		if (StringUtils.isBlank(appParam.getCloudId()) && StringUtils.isBlank(appParam.getAppId())) {
			AppParam key = new AppParam(null, null, "0", 0L, 0L, 0L);
			key.setFormId(appParam.getFormId());
			key.setParamId(appParam.getFormId());
			return StringUtils.isBlank(appParam.getFormId()) ? null : key;
		}
		ParamPublishObject po = new ParameterReaderServiceImpl().getParameterObject(appParam.getCloudId(), appParam.getAppId());
		if (po == null) {
			return null;
		}
		AppParam key = new AppParam(appParam.getCloudId(), appParam.getAppId(), appParam.getViewType(),
				valueOf(appParam.getOrgId()), valueOf(appParam.getActBookId()), valueOf(appParam.getAcctingBookId()));
		key.setFormId(po.getFormId());
		key.setParamId(po.getId());
		return key;
	}

	static QFilter[] getStorageFilters(AppParam key) {
		return new QFilter[] {new QFilter("FPARAMID", "=", key.getParamId()),
				new QFilter("FVIEWTYPEID", "=", key.getViewType()), new QFilter("FORGID", "=", key.getOrgId()),
				new QFilter("FACCTBOOKID", "=", key.getActBookId()),
				new QFilter("FACCTINGBOOKID", "=", key.getAcctingBookId())};
	}

	private static long valueOf(Long id) {
		return id == null ? 0L : id;
	}

	/**
	 * The value map of an app's parameter, through ParameterCache; a miss is filled from the
	 * database. Without an app the public form's map is returned.
	 */
	public Map<String, Object> loadSystemParameterFromCache(AppParam appParam) {
		if (StringUtils.isBlank(appParam.getAppId())) {
			return StringUtils.isBlank(appParam.getCloudId()) ? loadPublicParameterFromCache(appParam.getFormId())
					: toValueMap(getSystemParameter(appParam));
		}
		Map<String, Object> map = ParameterCache.getAppParameter(appParam);
		if (map == null) {
			map = toValueMap(getSystemParameter(appParam));
			ParameterCache.putAppParameter(appParam, map);
		}
		return map;
	}

	public Map<String, Object> loadPublicParameterFromCache(String formId) {
		Map<String, Object> map = ParameterCache.getPublicParameter(formId);
		if (map == null) {
			AppParam appParam = new AppParam();
			appParam.setFormId(formId);
			map = toValueMap(getSystemParameter(appParam));
			ParameterCache.putPublicParameter(map, formId);
		}
		return map;
	}

	/**
	 * Field name to value, as the parameter is stored.
	 */
	private static Map<String, Object> toValueMap(DynamicObject dataEntity) {
		if (dataEntity == null) {
			return new HashMap<>(0);
		}
		ParamDcBinder binder = new ParamDcBinder(dataEntity.getDynamicObjectType());
		binder.setOnlyDbProperty(false);
		DcJsonSerializer jser = new DcJsonSerializer(binder);
		jser.setSerializeComplexProperty(false);
		return SerializationUtils.fromJsonString(jser.serializeToString(dataEntity, null), Map.class);
	}

	/**
	 * The binding of the app (or else the cloud, or the public one) through ParameterCache.
	 */
	public ParamPublishObject getParameterObject(String cloudId, String appId) {
		String cacheCloudId = StringUtils.isNotBlank(appId) ? null : cloudId;
		ParamPublishObject po = ParameterCache.getParamPublishObject(cacheCloudId, appId);
		if (po == null) {
			po = ParameterReader.getParameterObject(cloudId, appId);
			if (po != null) {
				ParameterCache.putParamPublishObject(po);
			}
		}
		return po;
	}

	@Override
	public Map<String, String> loadCustomParameterFromCache(CustomParam customParam) {
		String cacheKey = getThreadCacheKey(customParam);
		Map<String, String> all = (Map<String, String>) ThreadCache.get(cacheKey);
		if (all == null) {
			QFilter filter = new QFilter("enable", "=", "1");
			if (StringUtils.isNotBlank(customParam.getGroupNumber())) {
				DynamicObject group = QueryServiceHelper.queryOne("bos_sysparam_group", "id",
						new QFilter[] {new QFilter("number", "=", customParam.getGroupNumber())});
				filter.and(new QFilter("group", "=", group == null ? 0L : group.getLong("id")));
			}
			all = toKeyValueMap(QueryServiceHelper.query("bos_customparam", "key,value", new QFilter[] {filter}));
			ThreadCache.put(cacheKey, all);
		}
		return limit(all, customParam.getSearchKeySet());
	}

	@Override
	public Map<String, String> loadAppCustomParameterFromCache(AppCustomParam appCustomParam) {
		String cacheKey = getThreadCacheKey(appCustomParam);
		Map<String, String> all = (Map<String, String>) ThreadCache.get(cacheKey);
		if (all == null) {
			QFilter filter = new QFilter("appid", "=", appCustomParam.getAppId());
			filter.and(new QFilter("enable", "=", "1"));
			all = toKeyValueMap(QueryServiceHelper.query("bos_customparam_app", "key,value", new QFilter[] {filter}));
			ThreadCache.put(cacheKey, all);
		}
		return limit(all, appCustomParam.getSearchKeySet());
	}

	private static Map<String, String> toKeyValueMap(DynamicObjectCollection rows) {
		Map<String, String> map = new HashMap<>(rows.size());
		for (DynamicObject row : rows) {
			map.put(row.getString("key"), row.getString("value"));
		}
		return map;
	}

	private static Map<String, String> limit(Map<String, String> all, Set<String> searchKeys) {
		Map<String, String> map = new HashMap<>(all);
		if (searchKeys != null && !searchKeys.isEmpty()) {
			map.keySet().retainAll(searchKeys);
		}
		return map;
	}

	public static String getThreadCacheKey(CustomParam customParam) {
		return "param.customparam." + customParam.getGroupNumber();
	}

	public static String getThreadCacheKey(AppCustomParam appCustomParam) {
		return "param.appcustomparam." + appCustomParam.getAppId();
	}
}
