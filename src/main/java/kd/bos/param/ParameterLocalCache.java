/*
 * Wraps a per-account local memory cache that holds business-parameter data: publish objects,
 * public parameters, app parameters, bill parameters, their version strings and bill-type
 * parameters. Every accessor gets the cache for the current account through CacheKeyUtil.getAcctId
 * and then reads, writes or removes one string key built by a private key generator, so callers
 * never handle keys. App parameters use two levels: one outer entry per app holds a map from a
 * view, org and account-book key to that parameter map. Puts read that outer map, update it and
 * store it back. Missing entries come back as null.
 */
package kd.bos.param;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.BillParam;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

public class ParameterLocalCache {

	/**
	 * Region name passed to the cache factory for every entry this class manages.
	 */
	private static final String SYSTEM_PARAM = "SYSTEM_PARAMETER";
    private static final String TYPE_BILL_PARAMETER_DYNMIC_OBJECT = "BillParam_Obj_"; //单据参数DynmicObject Cache key 前缀
    private static final String TYPE_BILL_PARAMETER_BILLPARAM = "BillParam_";  //单据参数BillParam Cache key 前缀
    private static final String TYPE_BILL_PARAMETER_VER = "BillParam_Ver_"; //单据参数版本号Cache key 前缀
    private static final String BILLTYPE_PARAM = "BillType_Param_";
    //多组织下参数数量
    private static final int INITIAL_COLLECTION_SIZE = 16;
    private static final Log logger = LogFactory.getLog(ParameterLocalCache.class);
    /**
     * Returns the account's SYSTEM_PARAMETER local cache, asking the factory to create it with a
     * timeout of 43200 and a memory limit of 10000 when it is absent.
     */
    private static LocalMemoryCache getLocalCache( String acctId) {
        //参数缓存有效期
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(43200);
        info.setMaxMemSize(10000);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(acctId, SYSTEM_PARAM, info);
    }
    /**
     * Same account and region as getLocalCache, but requested with a timeout of 3600 and a memory
     * limit of 100000.
     */
    private static LocalMemoryCache getLocalBatchCache( String acctId) {
        //参数缓存有效期
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(3600);
        info.setMaxMemSize(100000);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(acctId, SYSTEM_PARAM, info);
    }
    /**
     * 从Cache获取企业云应用发布的参数
     */
   public static ParamPublishObject getParamPublishObject(String cloudId, String appId) {
        LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId());
        // Reads the publish object cached for this cloud or app. genPublishObjectCacheKey decides
        // which of the two ids forms the key.
        return (ParamPublishObject) localCache.get(genPublishObjectCacheKey(cloudId, appId));
    }

    /**
     * 将企业云应用发布的参数放入到Cache中
     */
    public static void putParamPublishObject(ParamPublishObject publishObject) {
        LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId());
        // Keyed by the object's own cloud and app ids, so a later get with the same pair finds it.
        localCache.put(genPublishObjectCacheKey(publishObject.getCloudId(), publishObject.getAppId()), publishObject);
    }

    /**
     * 移除企业云应用发布的参数缓存
     */
    public static void removeParamPublishObject(String cloudId, String appId) {
        LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId());
        localCache.remove(genPublishObjectCacheKey(cloudId, appId));
    }

    /**
     * 从Cache获取公共参数
     */
    public static Map<String, Object> getPublicParameter() {
    	// Shortcut for the default public parameter form, bos_publicparametertpl.
    	return getPublicParameter("bos_publicparametertpl");
    }
    

    /**
     * 将公共参数放入到Cache中
     * @param param
     */
    public static void putPublicParameter(String publicParamFormId,Map<String, Object> param) {
        LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId());
        // Stored under the ParameterType.Public key for this form, so getPublicParameter with the
        // same form id returns it.
        localCache.put(genPublicCacheKey(ParameterType.Public,publicParamFormId), param);
    }

    /**
     * 从Cache获取多公共参数表单的本地缓存
     */
    public static ParamPublishObject getPublicParam(String publicParamFormId) {
        LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId());
        // Uses the one-argument key, "publish.<formId>.public", which is separate from the
        // cloud/app publish key.
        return (ParamPublishObject) localCache.get(genPublishObjectCacheKey(publicParamFormId));
    }

    /**
     * 将多公共参数的本地缓存放入到Cache中
     */
    public static void putPublicParam(ParamPublishObject publishObject) {
        LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId());
        localCache.put(genPublishObjectCacheKey(publishObject.getFormId()), publishObject);
    }

    /**
     * 移除多公共参数表单的本地缓存
     */
    public static void removeParamPublishObject(String publicParamFormId) {
        LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId());
        // Removes only the form-level publish object. The public parameter map for the same form
        // stays cached.
        localCache.remove(genPublishObjectCacheKey(publicParamFormId));
    }


    /**
     * 通过参数表单号从Cache获取公共参数
     */
    public static Map<String, Object> getPublicParameter(String publicParamFormId) {
        LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId());
        // Unchecked cast: whatever was put under this key must be a Map, otherwise a
        // ClassCastException is thrown here.
        return (Map<String, Object>) localCache.get(genPublicCacheKey(ParameterType.Public,publicParamFormId));
    }


    /**
     * 将公共参数放入到Cache中
     *
     * @param param
     */
    public static void putPublicParameter(Map<String, Object> param) {
    	putPublicParameter("bos_publicparametertpl",param);
    }

    /**
     * 从Cache获应用参数
     *
     * @param appId
     * @param viewType
     * @param orgId
     * @param acctBookId
     * @return
     */
    @Deprecated
    public static Map<String, Object> getAppParameter(String appId, String viewType, long orgId, long acctBookId) {
    	AppParam appParam = new AppParam(null, appId, viewType, orgId,acctBookId,0L);
        return getAppParameter(appParam);
    }
    
    /**
     * 从Cache获应用参数
     *
     * @param appParam
     * @return
     */
	public static Map<String, Object> getAppParameter(AppParam appParam) {
    	// A null AppParam is logged through ParameterLog.info, which only writes when the tenant
    	// switch is on, and the method returns null.
    	if(null == appParam) {
    		ParameterLog.info("ParameterLocalCache.getAppParameter(kd.bos.entity.param.AppParam),AppParam=null");
    		return null;
    	}
        Object cache = getAppParamAllOrgLocalCacheValue(appParam);
        // Returns null when the app has no outer entry. Otherwise it returns the inner map lookup,
        // which is also null when this view/org/book combination was never put. For viewType "A",
        // org 100 and both book ids 0, the inner key is "a.100.0.0".
        return cache == null ? null : (Map<String, Object>) ((Map<String, Object>) cache)
                .get(genAppInnerKey(appParam.getViewType(), appParam.getOrgId(), appParam.getActBookId(), appParam.getAcctingBookId()));
    }

    /**
     * Returns the whole outer map for the app, covering every cached view, org and book
     * combination, or null.
     */
    static Object getAppParamAllOrgLocalCacheValue(AppParam appParam) {
        LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId());
        String outterKey = genAppOutterKey(ParameterType.AppDigest, appParam.getAppId());
        return localCache.get(outterKey);
    }

    /**
     * 从Cache批量获取多个组织对应的应用参数
     *
     * @param appId
     * @param viewType
     * @param orgIds           组织ID集合
     * @param acctBookId       全局账簿ID
     * @return key：应用参数内部缓存键,value：对应组织参数Map
     */
    @Deprecated
    public static Map<String, Map<String, Object>> getBatchAppParameterByOrg(String appId, String viewType, List<Long> orgIds,long acctBookId) {
    	AppParam appParam = new AppParam(null, appId, viewType, orgIds, acctBookId,0L);
        return getBatchAppParameterByOrg(appParam);
    }

    /**
     * 从Cache批量获取多个组织对应的应用参数
     *
     * @param appParam
     * @return key：应用参数内部缓存键,value：对应组织参数Map
     */
    public static Map<String, Map<String, Object>> getBatchAppParameterByOrg(AppParam appParam) {
    	if(null == appParam) {
    		ParameterLog.info("ParameterLocalCache.getAppParameter(kd.bos.entity.param.AppParam),AppParam=null");
    		return null;
    	}
    	Map<String, Map<String, Object>> lstRet = new HashMap<>(INITIAL_COLLECTION_SIZE);
        LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId());
        String outterKey = genAppOutterKey(ParameterType.AppDigest, appParam.getAppId());
        Object cache = localCache.get(outterKey);
        // A null result means nothing is cached for the app. Callers can tell this apart from the
        // empty map returned when no org ids were given.
        if (cache == null) {
            return null;
        }
        if(CollectionUtils.isEmpty(appParam.getOrgIds())) {
        	return lstRet;
        }
        // Every requested org gets an entry keyed by its inner key, not its org id. The value is
        // null for orgs not yet cached.
        for (Long orgId : appParam.getOrgIds()) {
        	String key = genAppInnerKey(appParam.getViewType(),orgId, appParam.getActBookId(), appParam.getAcctingBookId());
        	Map<String,Object> parameter = (Map<String,Object>)((Map<String, Object>) cache).get(key);
            lstRet.put(key,parameter);
        }
        return lstRet;
    }

    /**
     * 将应用参数放入到Cache中
     *
     * @param appId
     * @param viewType
     * @param orgId
     * @param acctBookId
     * @param param
     */
    @Deprecated
    public static void putAppParameter(String appId, String viewType, long orgId, long acctBookId, Map<String, Object> param) {
    	AppParam appParam = new AppParam(null, appId, viewType, orgId,acctBookId,0L);
        putAppParameter(appParam,param);
    }

    /**
     * 将应用参数放入到Cache中
     *
     * @param appParam
     * @param param
     */
    public static synchronized void putAppParameter(AppParam appParam, Map<String, Object> param) {
    	if(null == appParam) {
    		ParameterLog.info("ParameterLocalCache.putAppParameter(kd.bos.entity.param.AppParam),AppParam=null");
    		return;
    	}
        LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId());
        String outterKey = genAppOutterKey(ParameterType.AppDigest, appParam.getAppId());
        // Read-modify-write of the outer map: the new inner entry is added beside the existing
        // entries and the map is stored back, so other orgs of the same app are kept. Writers take
        // turns and change a copy, so no entry is lost and readers never see a map being changed.
        Map<String, Object> cache = (Map<String, Object>) localCache.get(outterKey);
        cache = cache == null ? new HashMap<>(INITIAL_COLLECTION_SIZE) : new HashMap<>(cache);
        String innerKey = genAppInnerKey(appParam.getViewType(), appParam.getOrgId(), appParam.getActBookId(), appParam.getAcctingBookId());
        cache.put(innerKey, param);
        localCache.put(outterKey, cache);
    }

    /**
     * 将多个组织对应的应用参数放入到Cache中
     *
     * @param appId
     * @param param key：组织ID,value：对应组织参数Map
     */
    public static synchronized void putBatchAppParameterByOrg(String appId,Map<String, Map<String, Object>> param) {
        LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId());
        String outterKey = genAppOutterKey(ParameterType.AppDigest, appId);
        Map<String, Object> cache = (Map<String, Object>) localCache.get(outterKey);
        cache = cache == null ? new HashMap<>(INITIAL_COLLECTION_SIZE) : new HashMap<>(cache);
        // Keys of param are merged into the outer map exactly as given, and an existing key is
        // overwritten. getAppParameter only finds these entries if their keys already have the
        // genAppInnerKey form.
        cache.putAll(param);
        localCache.put(outterKey, cache);
    }

    /**
     * 清除多公共参数和本地分布式缓存
     *
     * @param cloudId
     * @param appId
     */
    public static void removeParameter(String cloudId, String appId) {
       removeParameter(cloudId, appId, "bos_publicparametertpl");
    }
    /**
     * 清除多公共参数和本地分布式缓存
     *
     * @param cloudId
     * @param appId
     * @param publicParamFormId
     */
    public static void removeParameter(String cloudId, String appId,String publicParamFormId) {
        LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId());
        // With only appId set, the whole app entry for all orgs and views is dropped. With only
        // cloudId set, nothing happens. In every other case, including both set or both blank, the
        // public parameter map of publicParamFormId is removed.
        if (StringUtils.isBlank(cloudId) && StringUtils.isNotBlank(appId)) {
            String outterKey = genAppOutterKey(ParameterType.AppDigest, appId);
            localCache.remove(outterKey);
            logger.debug("删除本地分布式缓存->outterKey："+outterKey);
        } else if (StringUtils.isNotBlank(cloudId) && StringUtils.isBlank(appId)) {
            return;
        } else {
            localCache.remove(genPublicCacheKey(ParameterType.Public,publicParamFormId));
        }
    }

    /**
     * 清除本地分布式缓存
     *
     * @param cloudId
     * @param appId
     */
    public static void removeBatchParameter(String cloudId, String appId) {
        LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId());
        // Only the appId-without-cloudId case removes anything. Unlike removeParameter, no public
        // parameter is touched.
        if (StringUtils.isBlank(cloudId) && StringUtils.isNotBlank(appId)) {
            String outterKey = genAppOutterKey(ParameterType.AppDigest, appId);
            localCache.remove(outterKey);
        }
    }

    /**
     * Version string for an entity's bill parameters, stored under "BillParam_Ver_" plus the
     * entity number, with no language tag.
     */
    public static String getBillParamVer(String entityNumber){
    	return (String) (getLocalCache(CacheKeyUtil.getAcctId()).get(genBillParamVeraCacheKey(entityNumber)));
    }
    
    /**
     * Overwrites any earlier version for the entity. The value is a plain string chosen by the
     * caller.
     */
    public static void putBillParamVer(String entityNumber, String cacheVer){
    	getLocalCache(CacheKeyUtil.getAcctId()).put(genBillParamVeraCacheKey(entityNumber), cacheVer);
    }
    /**
     * Package-level version store keyed as type + "." + key, so type "app" and key "x" give
     * "app.x". Unlike the app keys, these are not lowercased.
     */
    static String getVer(String type, String key){
    	return (String) (getLocalCache(CacheKeyUtil.getAcctId()).get(type+"."+key));
    }
    
    static void putVer(String type, String key, String data){
    	getLocalCache(CacheKeyUtil.getAcctId()).put(type + "." + key, data);
    }
    
    public static DynamicObject getBillParamDynamicObject(String entityNumber) {
        return (DynamicObject) getLocalCache(CacheKeyUtil.getAcctId())
                .get(genBillParamDynamicObjectCacheKey(entityNumber));
    }
    
    /**
     * Stored without a language tag, so one DynamicObject serves every language.
     */
    public static void putBillParamDynamicObject(String entityNumber, DynamicObject billParam) {
        getLocalCache(CacheKeyUtil.getAcctId()).put(genBillParamDynamicObjectCacheKey(entityNumber), billParam);
    }
    
    /**
     * The BillParam key includes the current request's language tag, so each language caches its
     * own copy. A put in one language is not visible to another.
     */
    public static BillParam getBillParam(String entityNumber) {
        return (BillParam) getLocalCache(CacheKeyUtil.getAcctId())
                .get(genBillParamCacheKey(entityNumber));
    }
    
    public static void putBillParam(String entityNumber, BillParam billParam) {
        getLocalCache(CacheKeyUtil.getAcctId()).put(genBillParamCacheKey(entityNumber), billParam);
    }
    
    /**
     * Removes the BillParam entry for the caller's current language and the language-independent
     * DynamicObject entry. The version entry is left in place.
     */
    public static void removeBillParameter(String entityNumber) {
        LocalMemoryCache localMemoryCache = getLocalCache(CacheKeyUtil.getAcctId());
        localMemoryCache.remove(genBillParamCacheKey(entityNumber));
        localMemoryCache.remove(genBillParamDynamicObjectCacheKey(entityNumber));
    }

    /**
     * Lowercased, so app ids that differ only in case share one outer entry.
     */
    private static String genAppOutterKey(ParameterType type, String id) {
        return (type.getType() + "." + id).toLowerCase();
    }

    /**
     * Lowercasing only affects viewType, since the three ids are numbers.
     */
    private static String genAppInnerKey(String viewType, long orgId, long acctBookId, long acctingBookId) {
        return (viewType + "." + orgId + "." + acctBookId + "." + acctingBookId).toLowerCase();
    }

    private static String genPublicCacheKey(ParameterType type,String publicParamFormId) {
    	return (type.getType() + ".public." + publicParamFormId).toLowerCase();
    }

    /**
     * A non-blank cloudId wins over appId: cloudId "c1" with appId "a1" gives "publish.c1", and
     * both blank give "publish.public".
     */
    private static String genPublishObjectCacheKey(String cloudId, String appId) {
        return "publish." + (StringUtils.isNotBlank(cloudId) ? cloudId : (StringUtils.isNotBlank(appId) ? appId
                : "public"));
    }
    private static String genPublishObjectCacheKey(String publicParamFormId) {
    	return "publish." + publicParamFormId + ".public";
    }
    private static String genBillParamVeraCacheKey(String entityNumber) {
        return TYPE_BILL_PARAMETER_VER + entityNumber;
    }
    private static String genBillParamDynamicObjectCacheKey(String entityNumber) {
        return TYPE_BILL_PARAMETER_DYNMIC_OBJECT + entityNumber;
    }
    private static String genBillParamCacheKey(String entityNumber) {
        return TYPE_BILL_PARAMETER_BILLPARAM + entityNumber + "_" + RequestContext.get().getLang().getLangTag();
    }
    /**
     * The Long is concatenated as text, so a null billTypeId yields the suffix "_null" rather than
     * an exception.
     */
    private static String genBillTypeParamCacheKey(String formId, Long billTypeId) {
        return BILLTYPE_PARAM + formId + "_" + billTypeId;
    }

    public static DynamicObject getBillTypeParameter(String formId, Long billTypeId) {
        return (DynamicObject)getLocalCache(CacheKeyUtil.getAcctId()).get(genBillTypeParamCacheKey(formId, billTypeId));
    }

    public static void putBillTypeParameter(String formId, Long billTypeId, DynamicObject object) {
        getLocalCache(CacheKeyUtil.getAcctId()).put(genBillTypeParamCacheKey(formId, billTypeId), object);
    }

    public static void removeBillTypeParameter(String formId, Long billTypeId) {
        LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId());
        localCache.remove(genBillTypeParamCacheKey(formId, billTypeId));
    }
}
