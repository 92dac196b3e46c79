/*
 * Caches parameter data in two tiers: a per-context map held in ThreadCache, in front of the
 * distributed sessionless cache region "PARAMETER". Entries are grouped by a "type" string that
 * always begins with the account id, so tenants never share a type. Public and app parameters add
 * a third tier, ParameterLocalCache, which is trusted only while its version string equals the one
 * stored in the distributed cache under "paramVersion.<acctId>". App parameters are stored
 * content-addressed: the JSON lives under its SHA-256 hex digest, and each org-dimension inner key
 * holds that digest. Writers call putVer after storing, and removals clear both the thread map and
 * the distributed entry.
 */
package kd.bos.param;

import com.google.common.base.Charsets;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.constant.UserParaType;

import org.apache.commons.codec.binary.Hex;

public class ParameterCache {

	private static final Log log = LogFactory.getLog(ParameterCache.class);

	private static final String TWO_STR_PLACEHOLDER = "%s.%s";
	/**
	 * Unlike TWO_STR_PLACEHOLDER, this joins with commas; it is used only for custom-parameter
	 * keys. For example, user 5, form "f" and key "k" give "5,f,k".
	 */
	private static final String THREE_STR_PLACEHOLER = "%s,%s,%s";
	private final static int BATCH_CACHE_TIME_OUT = 3600;
	/**
	 * Initial capacity of the result map built in getBatchAppParameterByBatchOrg.
	 */
	private final static int INITIAL_COLLECTION_SIZE = 16; // 集合初始化大小
	private static final String BS_PARAMETER_REGION = "PARAMETER";
	private static final String BILL_PARAM = "BILL_PARAMETER";
	private static final String BILL_PARAM_OBJ = "BILL_PARAM_OBJ";
	private static final String BILL_PARAM_VER = "BILL_PARAM_VER";
	private static final String LIST_PARAM = "LIST_PARAMETER";
	private static final String CUST_PARAM = "CUST_PARAMETER";
	private static final String SYSTEM_PARAM = "SYSTEM_PARAMETER";
	private static final String SP_PUBLISH_OBJECT = "SP_PUBLISH_OBJECT";
	private static final String BILLTYPE_PARAM = "BILLTYPE_PARAMETER";

	/**
	 * 参数分布式缓存
	 */
	private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(BS_PARAMETER_REGION, new DistributeCacheHAPolicy(true, true));

	/**
	 * 获取元数据缓存的根cacheKey 就是平台定义的全局公参的模型的表单id
	 * 
	 * @return
	 */

	private static String getRootCacheKey() {
		// Uses the platform's global public-parameter form id as the default type suffix.
		return getRootCacheKey("bos_publicparametertpl");
	}

	/**
	 * Builds the type via genCacheKey. For example, acctId "100" and form "bos_publicparametertpl"
	 * give "publish.100.SYSTEM_PARAMETER.bos_publicparametertpl.key". App parameters pass their
	 * lowercased outer key here in place of a form id, so each app gets its own type.
	 */
	private static String getRootCacheKey(String publicParamFormId) {
		String prefix = String.format(TWO_STR_PLACEHOLDER, CacheKeyUtil.getAcctId(), SYSTEM_PARAM);
		return genCacheKey(prefix, publicParamFormId);
	}

	/**
	 * Each of these root keys is "<acctId>.<suffix>". Bill version, bill object and bill parameter
	 * therefore live in three separate types that can share one inner key.
	 */
	private static String getBillParamRootCacheKey() {
		return String.format(TWO_STR_PLACEHOLDER, CacheKeyUtil.getAcctId(), BILL_PARAM);
	}

	private static String getBillParamObjRootCacheKey() {
		return String.format(TWO_STR_PLACEHOLDER, CacheKeyUtil.getAcctId(), BILL_PARAM_OBJ);
	}

	private static String getBillParamVerRootCacheKey() {
		return String.format(TWO_STR_PLACEHOLDER, CacheKeyUtil.getAcctId(), BILL_PARAM_VER);
	}

	private static String getListParamRootCacheKey() {
		return String.format(TWO_STR_PLACEHOLDER, CacheKeyUtil.getAcctId(), LIST_PARAM);
	}

	private static String getUserParamRootCacheKey(UserParaType userParaType, Long userId) {
		// One type per user and parameter kind. A kind whose getValue is "1" and user 7 under
		// account "100" give "100.UserParaType1.7".
		return String.format("%s.%s.%s", CacheKeyUtil.getAcctId(), UserParaType.class.getSimpleName() + userParaType.getValue(), userId);
	}

	private static String getCustParamRootCacheKey() {
		return String.format(TWO_STR_PLACEHOLDER, CacheKeyUtil.getAcctId(), CUST_PARAM);
	}

	private static String getPORootCacheKey() {
		return String.format(TWO_STR_PLACEHOLDER, CacheKeyUtil.getAcctId(), SP_PUBLISH_OBJECT);
	}

	private static String getBillTypeParamRootCacheKey() {
		return String.format(TWO_STR_PLACEHOLDER, CacheKeyUtil.getAcctId(), BILLTYPE_PARAM);
	}

	/**
	 * 根据参数类型获取参数map记录<redisKey,value>
	 * 
	 * @param type
	 * @return
	 */
	private static Map<String, Object> getAppParameterByType(String type) {
		// Reads every entry of a type and parses each non-blank value as a JSON map. A value that
		// fails to parse is kept as its raw string, and blank values are left out. This assumes
		// cache.getAll never returns null, because map.size() is called on it directly.
		Map<String, String> map = cache.getAll(type);
		Map<String, Object> sessionCache = new HashMap<>(map.size());

		for (Map.Entry<String, String> entry : map.entrySet()) {
			String value = entry.getValue();
			if (!StringUtils.isBlank(value)) {
				try {
					Object resultMap = SerializationUtils.fromJsonString(value, Map.class);
					sessionCache.put(entry.getKey(), resultMap);
				} catch (Exception e) {
					sessionCache.put(entry.getKey(), value);
				}
			}
		}

		return sessionCache;
	}

	/**
	 * Read-through lookup. A non-blank value in the thread map is returned without contacting the
	 * distributed cache. Otherwise the distributed value is fetched and recorded in the thread
	 * map. A blank or null result is recorded too, but because it fails the isNotBlank check it is
	 * fetched again on the next call.
	 */
	private static String getFromCache(String type, String key) {
		Object object = ThreadCache.get(type);
		String data = null;
		// Anything in ThreadCache under this type that is not a Map is replaced by a fresh map
		// holding only this key.
		if (object instanceof Map) {
			Map<String, String> map = (Map<String, String>) object;
			data = map.get(key);
			if (StringUtils.isNotBlank(data))
				return data;

			data = (String) cache.get(type, key);
			map.put(key, data);
		} else {
			Map<String, String> map = new HashMap<>(1);
			data = (String) cache.get(type, key);
			map.put(key, data);
			ThreadCache.put(type, map);
		}
		return data;
	}

	/**
	 * Write-through. The thread map is updated first so later reads in the same context see the
	 * new value, then the distributed cache is written.
	 */
	private static void putToCache(String type, String key, String data) {

		Object object = ThreadCache.get(type);
		if (object instanceof Map) {
			Map<String, String> map = (Map<String, String>) object;
			map.put(key, data);
		} else {
			Map<String, String> map = new HashMap<>(1);
			map.put(key, data);
			ThreadCache.put(type, map);
		}
		cache.put(type, key, data);

	}

	/**
	 * Removes the key from this context's thread map and from the distributed cache. Thread maps
	 * held by other contexts keep their copy until those contexts read it from the distributed
	 * cache again.
	 */
	private static void removeCache(String type, String key) {
		Object object = ThreadCache.get(type);
		if (object instanceof Map) {
			Map<String, String> map = (Map<String, String>) object;
			map.remove(key);
		}
		cache.remove(type, key);
		ParameterLog.info("ParameterCache.removeCache ->type：" + type + ", Key：" + key);
	}

	public static String loadBillParamVer(String key) {
		return getFromCache(getBillParamVerRootCacheKey(), key);
	}

	public static void putBillParamVer(String key, String version) {
		putToCache(getBillParamVerRootCacheKey(), key, version);
	}

	public static String loadBillParamObj(String key) {
		return getFromCache(getBillParamObjRootCacheKey(), key);
	}

	public static void putBillParamObj(String key, String data) {
		// A null value is ignored, so any existing entry stays. To clear entries, use
		// removeBillParamCache, which removes the version, object and parameter entries for the
		// key together.
		if (data == null) {
			return;
		}
		putToCache(getBillParamObjRootCacheKey(), key, data);
	}

	public static String loadBillParamFromCache(String key) {
		return getFromCache(getBillParamRootCacheKey(), key);
	}

	public static String loadListParamFromCache(String key, Long userId, String option) {
		// The user id is appended to the type with no separator, and the option to the key. For
		// example, account "100", user 7, key "k" and option "o" give type "100.LIST_PARAMETER7"
		// and key "ko".
		return getFromCache(getListParamRootCacheKey() + userId, key + option);
	}

	public static void putBillParamToCache(String key, String data) {
		if (data == null) {
			return;
		}
		putToCache(getBillParamRootCacheKey(), key, data);
	}

	public static void putListParamToCache(String key, Long userId, String option, String data) {
		if (data == null) {
			return;
		}
		putToCache(getListParamRootCacheKey() + userId, key + option, data);
	}

	public static void removeBillParamCache(String key) {
		removeCache(getBillParamVerRootCacheKey(), key);
		removeCache(getBillParamObjRootCacheKey(), key);
		removeCache(getBillParamRootCacheKey(), key);

	}

	public static void removeListParamCache(String key, Long userId, String option) {
		removeCache(getListParamRootCacheKey() + userId, key + option);
	}

	public static String getUserParamFromCache(String bizFormId, Long userId, UserParaType paramType, String userParamFormId) {
		// The inner key is bizFormId directly followed by userParamFormId, with no separator.
		return getFromCache(getUserParamRootCacheKey(paramType, userId), bizFormId + userParamFormId);
	}

	public static void putUserParamToCache(String bizFormId, Long userId, UserParaType paramType, String userParamFormId, String data) {
		putToCache(getUserParamRootCacheKey(paramType, userId), bizFormId + userParamFormId, data);
	}

	public static void removeUserParamCache(String bizFormId, Long userId, UserParaType paramType, String userParamFormId) {
		removeCache(getUserParamRootCacheKey(paramType, userId), bizFormId + userParamFormId);
	}

	public static String getCustParamFromCache(Long userId, String formId, String paramKey) {
		String type = getCustParamRootCacheKey();
		String cacheKey = String.format(THREE_STR_PLACEHOLER, userId, formId, paramKey);
		return getFromCache(type, cacheKey);
	}

	public static void putCustParamToCache(Long userId, String formId, String paramKey, String paramValue) {
		String type = getCustParamRootCacheKey();
		String cacheKey = String.format(THREE_STR_PLACEHOLER, userId, formId, paramKey);
		// A null value is stored as "". Because getFromCache treats blank as not cached, every
		// read of such a parameter goes back to the distributed cache.
		putToCache(type, cacheKey, paramValue == null ? "" : paramValue);
	}

	public static void removeCustParamCache(Long userId, String formId, String paramKey) {
		String type = getCustParamRootCacheKey();
		String cacheKey = String.format(THREE_STR_PLACEHOLER, userId, formId, paramKey);
		removeCache(type, cacheKey);
	}

	/**
	 * Clears custom parameters for every user and form of the current account, since they all
	 * share one type.
	 */
	public static void removeCustParamCache() {
		String type = getCustParamRootCacheKey();
		removeType(type);
	}

	/**
	 * 公有云/订阅方 获取发布/获取订阅对象
	 * 
	 * @param cloudId 发布方云ID
	 * @param appId 发布的应用ID
	 * @return
	 */
	public static ParamPublishObject getParamPublishObject(String cloudId, String appId) {
		// Publish objects share one type per account. The key prefers cloudId, then appId, then
		// "public", and a blank cached value yields null instead of a parse.
		String key = genPublishObjectCacheKey(cloudId, appId);
		String cache = getFromCache(getPORootCacheKey(), key);
		return StringUtils.isNotBlank(cache) ? SerializationUtils.fromJsonString(cache, ParamPublishObject.class) : null;
	}

	/**
	 * 发布/订阅方 发布/获取订阅对象
	 * 
	 * @param publishObject 发布信息
	 */
	public static void putParamPublishObject(ParamPublishObject publishObject) {
		String key = genPublishObjectCacheKey(publishObject.getCloudId(), publishObject.getAppId());
		// Stored as JSON, so it must be read back through getParamPublishObject, which
		// deserializes it.
		putToCache(getPORootCacheKey(), key, SerializationUtils.toJsonString(publishObject));
	}

	/**
	 * 公有云/订阅方 删除已取消订阅的发布对象
	 * 
	 * @param appId 发布方AppId
	 */
	public static void removeParamPublishObject(String cloudId, String appId) {
		String key = genPublishObjectCacheKey(cloudId, appId);
		removeCache(getPORootCacheKey(), key);
	}

	/**
	 * 跟据公参模板id获取参数发布对象
	 * 
	 * @param publicParamFormId
	 * @return ParamPublishObject
	 */
	public static ParamPublishObject getPublicParam(String publicParamFormId) {
		// Shares the publish-object type but uses the key shape "publish.<formId>.key".
		String cacheJson = getFromCache(getPORootCacheKey(), genCacheKey(publicParamFormId));
		return StringUtils.isNotBlank(cacheJson) ? SerializationUtils.fromJsonString(cacheJson, ParamPublishObject.class) : null;
	}

	/**
	 * 参数发布对象放入缓存
	 * 
	 * @param publishObject
	 */
	public static void putPublicParam(ParamPublishObject publishObject) {
		putToCache(getPORootCacheKey(), genCacheKey(publishObject.getFormId()), SerializationUtils.toJsonString(publishObject));
	}

	/**
	 * 删除发布对象
	 */
	public static void removePublicParam(String publicParamFormId) {
		removeCache(getPORootCacheKey(), genCacheKey(publicParamFormId));
	}

	/**
	 * 获取公共参数
	 * 
	 * @return
	 */
	public static Map<String, Object> getPublicParameter() {
		return getPublicParameter("bos_publicparametertpl");
	}

	/**
	 * Checks the local tier first, then the thread and distributed tiers. After a distributed hit
	 * it refills the local tier and aligns the local version with the distributed one through
	 * putVer.
	 */
	public static Map<String, Object> getPublicParameter(String publicParamFormId) {
		Map<String, Object> localCache = ParameterLocalCache.getPublicParameter(publicParamFormId);
		ParameterLog.info("ParameterCache.getPublicParameter localCache=", null, localCache);
		String versionType = getVersionType();// 获取版本号对应的分布式cache中的type
		// compareVer is false when either version is missing. Right after removeParameter deletes
		// the version, the local copy is therefore always bypassed.
		if (localCache != null && compareVer(versionType, publicParamFormId)) {
			return localCache;
		}
		String key = genPublicCacheKey(ParameterType.Public, publicParamFormId);// 使用redisKey作为外部key
		String cache = getFromCache(getRootCacheKey(publicParamFormId), key);
		// On a miss the local tier is not touched and no version is written.
		if (StringUtils.isBlank(cache)) {
			return null;
		}
		Map<String, Object> sessionCache = SerializationUtils.fromJsonString(cache, Map.class);
		ParameterLocalCache.putPublicParameter(publicParamFormId, sessionCache);
		putVer(versionType, publicParamFormId);
		return sessionCache;
	}

	/**
	 * 存公共参数
	 * 
	 * @param param
	 */
	public static void putPublicParameter(Map<String, Object> param) {
		putPublicParameter(param, "bos_publicparametertpl");
	}

	/**
	 * putVer keeps any version already in the distributed cache. This write alone therefore does
	 * not change the version that other local tiers compare against; a new version appears only
	 * after removeParameter has deleted the old one.
	 */
	public static void putPublicParameter(Map<String, Object> param, String publicParamFormId) {
		String key = genPublicCacheKey(ParameterType.Public, publicParamFormId);// 使用redisKey作为外部key
		putToCache(getRootCacheKey(publicParamFormId), key, SerializationUtils.toJsonString(param));
		String versionType = getVersionType();// 获取版本号对应的分布式cache中的type
		putVer(versionType, publicParamFormId);
	}

	// ---------------------------------------------应用参数-----------------------------------------------------------------

	/**
	 * 轻量级获取应用参数
	 * 
	 * @param appId
	 * @param viewType
	 * @param orgId
	 * @param acctBookId
	 * @return
	 */
	@Deprecated
	public static Map<String, Object> getBatchAppParameterByOrg(String appId, String viewType, long orgId, long acctBookId) {
		AppParam appParam =  new AppParam(null, appId, viewType, orgId, acctBookId, 0L);
		return getBatchAppParameterByOrg(appParam);
	}

	@Deprecated
	public static Map<String, Object> getBatchAppParameterByOrg(AppParam appParam) {
		if (null == appParam) {
			ParameterLog.info("ParameterCache.getBatchAppParameterByOrg(kd.bos.entity.param.AppParam)，appParam=null");
			return null;
		}
		// An empty or missing result is reported as null, never as an empty map.
		Map<String, Object> cache = getAppParamAllOrgRedisCache(appParam);
		if (CollectionUtils.isEmpty(cache)) {
			return null;
		}
		return cache;
	}

	/**
	 * 轻量级获取批量的组织参数
	 * 
	 * @param appParam
	 * @return
	 * 
	 */
	static Map<String, Object> getAppParamAllOrgRedisCache(AppParam appParam) {
		// Reads every entry of the app's type in one call. The entries are then split by key
		// shape: 64-hex-character keys hold JSON, and all other keys are org-dimension inner keys
		// such as "bill.1001.0.0" whose value is a digest or, for entries written without a
		// digest, the JSON itself.
		String outterKey = genAppOutterKey(ParameterType.AppDigest, appParam.getAppId());
		String type = getRootCacheKey(outterKey);// 获取分布式cache中的type
		Map<String, String> map = cache.getAll(type);
		if (CollectionUtils.isEmpty(map)) {
			return null;
		}
		// 第一次遍历：将key分类为inner key 和 digest（直接存JSON的key或存digest的key）
		int initialSize = map.size() / 2 + 1;
		// digestToData: digest/JSON的key -> 原始JSON字符串
		Map<String, String> digestToData = new HashMap<>(initialSize);
		// innerKeyToDigest: 组织维度key -> digest (64字符十六进制)
		Map<String, String> innerKeyToDigest = new HashMap<>(initialSize);

		for (Map.Entry<String, String> entry : map.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			if (StringUtils.isBlank(value)) {
				continue;
			}
			if (isDigestKey(key)) {
				digestToData.put(key, value);
			} else {
				innerKeyToDigest.put(key, value);
			}
		}

		// 第二次遍历：构建最终结果，merge digest JSON 到 inner key
		return resolveDigestEntries(innerKeyToDigest, digestToData);
	}

	/**
	 * 解析 digest 条目：在 innerKeyToDigest 和 digestToData 之间做关联，得到最终结果
	 * 兼容未开启 digest 时 innerKeyToDigest 中 value 直接是 JSON 的情况
	 */
	private static Map<String, Object> resolveDigestEntries(Map<String, String> innerKeyToDigest,
			Map<String, String> digestToData) {
		// The result contains only inner keys. Several inner keys with identical parameters
		// resolve to the same digest entry, and digest entries that no inner key points to are
		// dropped.
		Map<String, Object> sessionCache = new HashMap<>(innerKeyToDigest.size());
		for (Map.Entry<String, String> entry : innerKeyToDigest.entrySet()) {
			String innerKey = entry.getKey();
			String digestStr = entry.getValue();
			String jsonData = digestToData.get(digestStr);
			// If no digest entry matches, the inner key's own value is parsed as JSON. This
			// handles entries written without a digest. If that parse fails, the raw string is
			// kept.
			if (StringUtils.isBlank(jsonData)) {
				try {
					Object resultMap = SerializationUtils.fromJsonString(digestStr, Map.class);
					sessionCache.put(innerKey, resultMap);
				} catch (Exception e) {
					log.debug("getAppParamAllOrgRedisCache fallback, key={}, value is neither valid JSON nor digest", innerKey);
					sessionCache.put(innerKey, digestStr);
				}
				continue;
			}
			try {
				Object resultMap = SerializationUtils.fromJsonString(jsonData, Map.class);
				sessionCache.put(innerKey, resultMap);
			} catch (Exception e) {
				// A digest whose stored JSON does not parse is logged, and its raw JSON string is
				// returned in place of a map.
				log.warn("getAppParamAllOrgRedisCache parse error, key={}", innerKey);
				sessionCache.put(innerKey, jsonData);
			}
		}
		return sessionCache;
	}

	/**
	 * SHA-256 hex 摘要字符串为 64 个十六进制字符
	 */
	private static boolean isDigestKey(String key) {
		// A SHA-256 digest is 32 bytes, which hex-encodes to exactly 64 characters. Upper-case
		// letters are accepted even though Hex.encodeHexString writes lower case.
		if (key == null || key.length() != 64) {
			return false;
		}
		for (int i = 0; i < key.length(); i++) {
			char c = key.charAt(i);
			if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 获取应用参数
	 * 
	 * @param appId
	 * @param viewType
	 * @param orgId
	 * @param acctBookId
	 * @return
	 */
	@Deprecated
	public static Map<String, Object> getAppParameter(String appId, String viewType, long orgId, long acctBookId) {
		AppParam appParam =  new AppParam(null, appId, viewType, orgId, acctBookId, 0L);
		return getAppParameter(appParam);
	}

	/**
	 * Returns the local copy while the app's version matches. Otherwise it makes two lookups in
	 * the app's type: inner key to digest, then digest to JSON. Either miss yields null.
	 */
	public static Map<String, Object> getAppParameter(AppParam appParam) {
		if (null == appParam) {
			ParameterLog.info("ParameterCache.getAppParameter(kd.bos.entity.param.AppParam),AppParam=null");
			return null;
		}
		Map<String, Object> localCache = ParameterLocalCache.getAppParameter(appParam);
		ParameterLog.info("ParameterCache.getAppParameter localCache=", appParam, localCache);
		String outterKey = genAppOutterKey(ParameterType.AppDigest, appParam.getAppId());// 使用租户+产品集做全局缓存
		String versionType = getVersionType();
		String appInnerKey = genAppInnerKey(appParam);
		// The version is kept per app outer key, not per org, so one comparison covers every org
		// of the app.
		if (localCache != null && compareVer(versionType, outterKey)) {
			return localCache;// 命中一级缓存
		}
		
		String digestStr = getFromCache(getRootCacheKey(outterKey), appInnerKey);// 根据组织Id获取digest
		if (digestStr == null) {
			return null;
		}
		String cache = getFromCache(getRootCacheKey(outterKey), digestStr);
		if (cache == null) {
			return null;
		}
		Map<String, Object> sessionCache = SerializationUtils.fromJsonString(cache, Map.class);
		ParameterLog.info("ParameterCache.getAppParameter redisCache=", appParam, sessionCache);
		// Empty results are not placed in the local tier and no version is written, so the next
		// call reads the distributed cache again.
		if (!CollectionUtils.isEmpty(sessionCache)) {
			ParameterLocalCache.putAppParameter(appParam, sessionCache);
			putVer(versionType, outterKey);
		}
		return sessionCache;

	}

	/**
	 * One version type per account; the keys inside it are public form ids or app outer keys.
	 */
	private static String getVersionType() {
		return "paramVersion." + CacheKeyUtil.getAcctId();
	}

	/**
	 * The distributed version is read through getFromCache. Once it is held in this context's
	 * thread map, a version changed elsewhere is not seen until that map is cleared.
	 */
	private static boolean compareVer(String type, String key) {
		String redisVer = getFromCache(type, key);
		String localCacheVer = ParameterLocalCache.getVer(type, key);
		return redisVer != null && localCacheVer != null && StringUtils.equals(redisVer, localCacheVer);
	}

	/**
	 * A version is created only when none exists. It is a timestamp formatted "yyyy-MM-dd
	 * HH:mm:ss:SSS", so it has millisecond resolution. Whichever version ends up in the
	 * distributed cache is always copied into the local tier, keeping the two comparable.
	 */
	private static void putVer(String type, String key) {
		String cacheVersion = getFromCache(type, key);
		if (StringUtils.isBlank(cacheVersion)) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
			cacheVersion = sdf.format(new Date());
			putToCache(type, key, cacheVersion);
		}
		ParameterLocalCache.putVer(type, key, cacheVersion);
	}

	public static void removeVer(String type, String key) {
		removeCache(type, key);
	}

	/**
	 * 删除缓存的类型
	 * 
	 * @param type
	 */
	private static void removeType(String type) {
		ThreadCache.remove(type);
		cache.removeType(type);
	}

	// -----------------平台框架获取批量的参数方法-------------------------------------

	/**
	 * 轻量级获取批量的组织Key
	 * 
	 * @param appId
	 * @param viewType
	 * @param orgIds
	 * @param acctBookId
	 * @return
	 */
	@Deprecated
	public static Map<String, Map<String, Object>> getBatchAppParameterByOrg(String appId, String viewType, List<Long> orgIds, long acctBookId) {
		AppParam appParam =  new AppParam(null, appId, viewType, orgIds, acctBookId, 0L);
		return getBatchAppParameterByBatchOrg(appParam);
	}

	/**
	 * 获取批量的组织参数
	 * 
	 * @param appParam
	 * @return
	 */
	@Deprecated
	public static Map<String, Map<String, Object>> getBatchAppParameterByBatchOrg(AppParam appParam) {
		if (null == appParam) {
			ParameterLog.info("ParameterCache.getBatchAppParameterByBatchOrg(kd.bos.entity.param.AppParam),AppParam=null");
			return null;
		}
		// The local batch map is used only while the app version matches. Each requested org's
		// inner key is checked in it, and if every value is present the local map is returned
		// directly.
		Map<String, Map<String, Object>> localCache = ParameterLocalCache.getBatchAppParameterByOrg(appParam);
		String outterKey = genAppOutterKey(ParameterType.AppDigest, appParam.getAppId());// 使用租户+产品集做全局缓存
		String versionType = getVersionType();
		if (localCache != null && !compareVer(versionType, outterKey)) {// 比对二级缓存的版本与三级缓存的版本
			localCache = null;
		}
		List<Long> orgHasNulls = null;
		// A single AppParam is reused, with view and book fields copied and only the org id
		// changed, so that each key matches genAppInnerKey. For example, view "v", org 10 and both
		// books 0 give "v.10.0.0".
		AppParam tempParam = new AppParam();
		tempParam.setViewType(appParam.getViewType());
		tempParam.setActBookId(appParam.getActBookId());
		tempParam.setAcctingBookId(appParam.getAcctingBookId());
		if (localCache != null && !localCache.isEmpty()) {
			for (Long orgId : appParam.getOrgIds()) {
				tempParam.setOrgId(orgId);
				String key = genAppInnerKey(tempParam);
				Object value = localCache.get(key);
				// A null value means the org is missing locally or was cached as absent. Either
				// way it is looked up again.
				if (value == null) { // null值需要重新获取
					if (orgHasNulls == null) {
						orgHasNulls = new ArrayList<>();
					}
					orgHasNulls.add(orgId);
				}
			}
			if (orgHasNulls == null) { // 存在本地缓存中
				return localCache;
			}
		}

		// This loads every org of the app from the distributed cache, not just the requested ones;
		// the loops below then pick out the requested orgs.
		Map<String, Object> cacheMap = getBatchAppParameterByOrg(appParam);// 从缓存中获取参数
		// 从redis获取组织，放在一个map中，Key是orgId
		if (cacheMap == null || cacheMap.isEmpty()) {
			return null;
		}
		Map<String, Map<String, Object>> sessionCache = new HashMap<>(INITIAL_COLLECTION_SIZE);
		// When only some orgs were missing, they are filled into the existing local map and that
		// map is returned without writing a version. An org absent from the distributed cache is
		// filled as null, so it counts as missing again on the next call.
		if (orgHasNulls != null) {
			for (Long orgId : orgHasNulls) {
				tempParam.setOrgId(orgId);
				String key = genAppInnerKey(tempParam);
				Map<String, Object> parameter = (Map<String, Object>) cacheMap.get(key);
				localCache.put(key, parameter);
			}
			return localCache;
		}
		// With no usable local map, the result holds exactly the requested orgs, with null for any
		// the distributed cache lacks. The version is then written.
		for (Long orgId : appParam.getOrgIds()) {
			tempParam.setOrgId(orgId);
			String key = genAppInnerKey(tempParam);
			Map<String, Object> parameter = (Map<String, Object>) cacheMap.get(key);
			sessionCache.put(key, parameter);
		}
		putVer(versionType, outterKey);
		return sessionCache;
	}

	/**
	 * 存应用参数
	 * 
	 * @param appId
	 * @param viewType
	 * @param orgId
	 * @param acctBookId
	 * @param param
	 */
	@Deprecated
	public static void putAppParameter(String appId, String viewType, long orgId, long acctBookId, Map<String, Object> param) {
		AppParam appParam =  new AppParam(null, appId, viewType, orgId, acctBookId, 0L);
		putAppParameter(appParam, param);
	}

	/**
	 * Serializes the parameters and hashes the UTF-8 JSON with SHA-256. It stores the JSON under
	 * the hex digest and then points the inner key at that digest. Orgs with identical parameters
	 * share one JSON entry, and a digest no longer referenced stays in the type until the type is
	 * removed.
	 */
	public static void putAppParameter(AppParam appParam, Map<String, Object> param) {
		
		if (null == appParam) {
			ParameterLog.info("ParameterCache.putAppParameter(kd.bos.entity.param.AppParam),AppParam=null");
			return;
		}
		String outterKey = genAppOutterKey(ParameterType.AppDigest, appParam.getAppId());// 使用租户+产品集做全局缓存
		String innerKey = genAppInnerKey(appParam);
		String jsonString = SerializationUtils.toJsonString(param);
		try {
			MessageDigest instance = MessageDigest.getInstance("SHA-256");
			byte[] hash = instance.digest(jsonString.getBytes(Charsets.UTF_8));
			String digestStr = Hex.encodeHexString(hash);
			// The JSON is written before the pointer, so a reader that sees the new digest can
			// find its data.
			putToCache(getRootCacheKey(outterKey), digestStr, jsonString);
			putToCache(getRootCacheKey(outterKey), innerKey, digestStr);
			putVer(getVersionType(), outterKey);
		} catch (NoSuchAlgorithmException e) {
			log.error(e.getMessage());
		}
	}

	/**
	 * 存批量参数
	 * 
	 * @param appId
	 * @param viewType
	 * @param acctBookId
	 * @param params
	 */
	@Deprecated
	public static void putBatchAppParameter(String appId, String viewType, Long acctBookId, Map<String, Map<String, Object>> params) {
		AppParam appParam = new AppParam();
		appParam.setAppId(appId);
		appParam.setViewType(viewType);
		appParam.setActBookId(acctBookId);
		putBatchAppParameter(appParam, params);
	}

	/**
	 * Map keys must be decimal org ids. For example, "1001" with view "v" and both books 0 becomes
	 * inner key "v.1001.0.0". Each org is stored in the same digest-then-pointer order as
	 * putAppParameter.
	 */
	public static void putBatchAppParameter(AppParam appParam, Map<String, Map<String, Object>> params) {
		if (null == appParam) {
			ParameterLog.info("ParameterCache.putBatchAppParameter,AppParam=null");
			return;
		}
		if (null == params) {
			ParameterLog.info("ParameterCache.putBatchAppParameter,params=null");
			return;
		}
		// 内部key按照viewType.orgId.acctBookId.acctingBookId的格式
		long entryValue;
		String outterKey = genAppOutterKey(ParameterType.AppDigest, appParam.getAppId());// 使用租户+产品集做全局缓存
		AppParam tempParam = new AppParam();
		tempParam.setViewType(appParam.getViewType());
		tempParam.setActBookId(appParam.getActBookId());
		tempParam.setAcctingBookId(appParam.getAcctingBookId());
		for (Map.Entry<String, Map<String, Object>> entry : params.entrySet()) {
			try {
				entryValue = Long.parseLong(entry.getKey());
				tempParam.setOrgId(entryValue);
				String innerKey = genAppInnerKey(tempParam);
				String jsonString = SerializationUtils.toJsonString(entry.getValue());
				try {
					MessageDigest instance = MessageDigest.getInstance("SHA-256");
					byte[] hash = instance.digest(jsonString.getBytes(Charsets.UTF_8));
					String digestStr = Hex.encodeHexString(hash);
					putToCache(getRootCacheKey(outterKey), digestStr, jsonString);
					putToCache(getRootCacheKey(outterKey), innerKey, digestStr);
				} catch (NoSuchAlgorithmException e) {
					log.error(e.getMessage());
				}
			} catch (NumberFormatException numEx) {
				log.error("组织Id转换异常, orgId = " + entry.getKey());
			}
		}
		// The version is written once after the loop, even when params is empty.
		putVer(getVersionType(), outterKey);
	}

	/**
	 * 清除参数缓存
	 * 
	 * @param cloudId 云ID
	 * @param appId 应用ID
	 */
	public static void removeParameter(String cloudId, String appId) {
		removeParameter(cloudId, appId, "bos_publicparametertpl");
	}

	/**
	 * 清除参数缓存
	 * 
	 * @param cloudId 云ID
	 * @param appId 应用ID
	 * @param publicParamFormId
	 */
	public static void removeParameter(String cloudId, String appId, String publicParamFormId) {
		// The local tier is cleared first. With a blank cloudId and a non-blank appId, the whole
		// app type and its version are dropped. With a cloudId and a blank appId, nothing more
		// happens. In every other case, including both blank or both set, the public parameter
		// entry for the form and its version are removed.
		ParameterLocalCache.removeParameter(cloudId, appId, publicParamFormId);
		if (StringUtils.isBlank(cloudId) && StringUtils.isNotBlank(appId)) {
			String outterKey = genAppOutterKey(ParameterType.AppDigest, appId);// 使用租户+产品集做全局缓存
			removeType(getRootCacheKey(outterKey));
			String versionType = getVersionType();
			removeVer(versionType, outterKey);
		} else {
			if (StringUtils.isNotBlank(cloudId) && StringUtils.isBlank(appId)) {
				return;
			}
			removeCache(getRootCacheKey(publicParamFormId), genPublicCacheKey(ParameterType.Public, publicParamFormId));// 全局参数
			removeVer(getVersionType(), publicParamFormId);
		}

	}

	/**
	 * 清除批量参数的缓存
	 * 
	 * @param cloudId
	 * @param appId
	 */
	public static void removeBatchParameter(String cloudId, String appId) {
		// Only the app case clears the distributed cache: the type and the app's version entry,
		// so other nodes stop trusting their local copies.
		ParameterLocalCache.removeBatchParameter(cloudId, appId);
		if (StringUtils.isBlank(cloudId) && StringUtils.isNotBlank(appId)) {
			String outterKey = genAppOutterKey(ParameterType.AppDigest, appId);// 使用租户+产品做全局缓存
			removeType(getRootCacheKey(outterKey));
			removeVer(getVersionType(), outterKey);
		}
	}

	/**
	 * 生成外部key
	 * 
	 * @param type
	 * @param id
	 * @return
	 */
	private static String genAppOutterKey(ParameterType type, String id) {
		// Lowercased, so ids that differ only in case share one outer key. A getType text "X" and
		// id "AbC" give "x.abc".
		return (type.getType() + "." + id).toLowerCase();
	}

	/**
	 * 内部key,外部key放在租户下 外部key，就是redis中唯一的，根据产品集ID生成 内部key，根据视图类型，组织ID，账簿生成，三者唯一确定一条参数记录。
	 * 
	 * @param viewType
	 * @param orgId
	 * @param acctBookId
	 * @return
	 */
	@Deprecated
	public static String genAppInnerKey(String viewType, long orgId, long acctBookId) {
		AppParam appParam = new AppParam();
		appParam.setViewType(viewType);
		appParam.setOrgId(orgId);
		appParam.setActBookId(acctBookId);
		appParam.setAcctingBookId(0L);
		return genAppInnerKey(appParam);
	}

	public static String genAppInnerKey(AppParam appParam) {
		if (null == appParam) {
			ParameterLog.info("ParameterCache.genAppInnerKey(),AppParam=null");
			return null;
		}
		// The numeric parts are unaffected by lowercasing, so only viewType changes case. View
		// "Bill", org 5 and both books 0 give "bill.5.0.0".
		return (appParam.getViewType() + "." + String.valueOf(appParam.getOrgId()) + "." + String.valueOf(appParam.getActBookId())
			+ "." + String.valueOf(appParam.getAcctingBookId())).toLowerCase();
	}

	/**
	 * 生成公参的外部key
	 * 
	 * @param type
	 * @return
	 */
	private static String genPublicCacheKey(ParameterType type, String publicParamFormId) {
		// A getType text "P" and form "MyForm" give "p.cache_key.myform".
		return (type.getType() + ".cache_key." + publicParamFormId).toLowerCase();
	}

	/**
	 * 生成发布对象的外部key
	 * 
	 * @param cloudId
	 * @param appId
	 * @return
	 */
	private static String genPublishObjectCacheKey(String cloudId, String appId) {
		// cloudId "c1" gives "publish.c1"; a blank cloudId with appId "a1" gives "publish.a1";
		// both blank give "publish.public".
		return "publish." + (StringUtils.isNotBlank(cloudId) ? cloudId : (StringUtils.isNotBlank(appId) ? appId : "public"));
	}

	/**
	 * Each part is followed by a dot and the result ends with "key". For example, ("a", "b") gives
	 * "publish.a.b.key", and no arguments give "publish.key".
	 */
	private static String genCacheKey(String... keys) {
		StringBuilder builder = new StringBuilder("publish.");
		for (String key : keys) {
			builder.append(key).append(".");
		}
		builder.append("key");
		return builder.toString();
	}

	/**
	 * 按单据类型取参数缓存。cacheKey 结构为 formId.billTypeId
	 *
	 * @param formId 单据标识
	 * @param billTypeId 单据类型主键
	 * @return 参数 JSON 字符串，未命中返回 null
	 */
	public static String getBillTypeParamFromCache(String formId, Long billTypeId) {
		String type = getBillTypeParamRootCacheKey();
		// A null billTypeId is formatted as "null", so form "f" gives key "f.null".
		String cacheKey = String.format(TWO_STR_PLACEHOLDER, formId, billTypeId);
		String cache = getFromCache(type, cacheKey);
		// The stored value is the JSON encoding of the string, so it is decoded here. Entries must
		// be written through putBillTypeParamToCache for this decode to match.
		return StringUtils.isNotBlank(cache) ? SerializationUtils.fromJsonString(cache, String.class) : null;
	}

	/**
	 * 按单据类型缓存参数 JSON 字符串。cacheKey 结构为 formId.billTypeId
	 *
	 * @param formId 单据标识
	 * @param billTypeId 单据类型主键
	 * @param data 参数 JSON 字符串
	 */
	public static void putBillTypeParamToCache(String formId, Long billTypeId, String data) {
		String type = getBillTypeParamRootCacheKey();
		String cacheKey = String.format(TWO_STR_PLACEHOLDER, formId, billTypeId);
		// Encodes the already-JSON string once more as a JSON string literal, which is the form
		// getBillTypeParamFromCache decodes.
		putToCache(type, cacheKey, SerializationUtils.toJsonString(data));
	}

	/**
	 * 按单据类型清除参数缓存
	 *
	 * @param formId 单据标识
	 * @param billTypeId 单据类型主键
	 */
	public static void removeBillTypeParamCache(String formId, Long billTypeId) {
		String type = getBillTypeParamRootCacheKey();
		String cacheKey = String.format(TWO_STR_PLACEHOLDER, formId, billTypeId);
		removeCache(type, cacheKey);
	}

}
