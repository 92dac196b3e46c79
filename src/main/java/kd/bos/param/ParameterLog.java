/*
 * Writes diagnostic logs of parameter reads only when configuration switches allow it. The plain
 * info method checks the tenant property PARAMETER_LOG_INFO. The AppParam overload sends calls
 * that carry an app id to an app-level switch read through the parameter reader service. Other
 * calls use the tenant switch plus an optional list of result keys taken from the custom parameter
 * PARAMETER_LOG_INFO_KEY.
 */
package kd.bos.param;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.CustomParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.impl.ParameterReaderServiceImpl;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.session.SystemPropertyUtils;

public class ParameterLog {
    private static final Log logger = LogFactory.getLog(ParameterLog.class);
    /**
     * Created directly and shared statically; both custom-parameter lookups go through its
     * cache-backed loaders.
     */
    private static final IParameterReaderService readerService = new ParameterReaderServiceImpl();
    public static void info(String msg) {
        String parameterLogInfo = SystemPropertyUtils.getProptyByTenant("PARAMETER_LOG_INFO", RequestContext.get().getTenantId());
        // Only the exact string "true" enables logging, so a missing property or "TRUE" leaves it
        // off.
        if ("true".equals(parameterLogInfo)) {
            logger.info(msg);
        }
    }
    public static void info(String msg, AppParam appParam,Map<String, Object> result) {
    	// With a non-blank app id the tenant switch is not consulted, and the app-level setting
    	// alone decides.
    	if(appParam != null && StringUtils.isNotBlank(appParam.getAppId())){
    		logAppParam(msg, appParam,result);
    	} else {
    		String parameterLogInfo = SystemPropertyUtils.getProptyByTenant("PARAMETER_LOG_INFO", RequestContext.get().getTenantId());
            if ("true".equals(parameterLogInfo)) {
            	StringBuilder builder = new StringBuilder();
                builder.append(msg);
            	if(appParam != null) {
            		String appParamData = "(cloudId,appId,viewType,orgId,acctBookId,acctingBookId)："
            				+ appParam.getCloudId()+","
            				+ appParam.getAppId()+","
            				+ appParam.getViewType()+","
            				+ appParam.getOrgId()+","
            				+ appParam.getActBookId() + ","
            				+ appParam.getAcctingBookId();
            		builder.append(appParamData);
            	}
            	// With no result or no custom key setting, only the message and the AppParam
            	// fields are written.
            	if(CollectionUtils.isEmpty(result) || getCustomLogKeyParameter().isEmpty()) {
            		logger.info(builder.toString());
        			return;
        		}
        		Map<String, String> customLogKeyParameter = getCustomLogKeyParameter();
        		String infoKey = customLogKeyParameter.get("PARAMETER_LOG_INFO_KEY");
        		if(StringUtils.isBlank(infoKey)) {
        			logger.info(builder.toString());
        			return;
        		}
        		builder.append("result:");
        		// Each listed key is appended as key:value with no separator, so keys "a,b" with
        		// result {a=1} give "result:a:1b:null".
        		String[] split = infoKey.split(",");
        		for (String key : split) {
					builder.append(key).append(":");
					builder.append(result.get(key));
				}
            	logger.info(builder.toString());
            }
    	}
        
    }
    private static void logAppParam(String msg, AppParam appParam, Map<String, Object> result) {
    	try {
			Map<String, String> appCustomLogKeyParameter = getAppCustomLogKeyParameter(appParam.getAppId());
			// For apps, PARAMETER_LOG_INFO_KEY acts as an on/off flag and must be exactly "true".
			// When it is on, the whole result is logged as JSON.
			if(!"true".equals(appCustomLogKeyParameter.get("PARAMETER_LOG_INFO_KEY"))) {
				return;
			}
			msg += "(cloudId,appId,viewType,orgId,acctBookId,acctingBookId)："
    				+ appParam.getCloudId()+","
    				+ appParam.getAppId()+","
    				+ appParam.getViewType()+","
    				+ appParam.getOrgId()+","
    				+ appParam.getActBookId() + ","
    				+ appParam.getAcctingBookId();
			if(!CollectionUtils.isEmpty(result)) {
				logger.info(msg+SerializationUtils.toJsonString(result));
			} else {
				logger.info(msg+"{}");
			}
    	}catch (Exception e){
    		logger.error(e);
		}
    }
    
    /**
     * Asks only for PARAMETER_LOG_INFO_KEY from the global custom parameters. The caller treats an
     * empty map as having no key list.
     */
    private static Map<String, String> getCustomLogKeyParameter(){
		CustomParam customParam = new CustomParam();
		customParam.getSearchKeySet().add("PARAMETER_LOG_INFO_KEY");
		return readerService.loadCustomParameterFromCache(customParam);
    }
    private static Map<String, String> getAppCustomLogKeyParameter(String appId){
    	AppCustomParam appCustomParam = new AppCustomParam(appId);
    	appCustomParam.getSearchKeySet().add("PARAMETER_LOG_INFO_KEY");
    	return readerService.loadAppCustomParameterFromCache(appCustomParam);
    }
}
