/*
 * Builds operation-log records for business parameters from the current request context and hands
 * them to the log service. The view-based addLog overloads take the app and entity from the form
 * view and then call buildLogInfo. buildLogInfo fills in user, org, time, client and IP, then sets
 * the operation name, the keyword and an optional description. Every addLog catches any exception
 * and only logs it, so a logging failure never reaches the caller.
 */
package kd.bos.param;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.AduitLogServiceHelper;

/**
 * 记录业务参数相关的日志
 */
public class ParamOpLogUtils{
	/**
	 * Looked up once when the class loads and shared by every addLog overload except the
	 * list-based one.
	 */
	private static ILogService logService = ServiceFactory.getService(ILogService.class);
	private static Log log = LogFactory.getLog(ParamOpLogUtils.class);

	/**
	 * Sends records that are already built through the audit helper rather than logService,
	 * stamped with the current user's id and name.
	 */
	public static void addLog(List<AppLogInfo> appLogInfoList) {
		try {
			AduitLogServiceHelper.addLog(appLogInfoList, RequestContext.get().getCurrUserId(), RequestContext.get().getUserName());
		}catch (Exception e){
			log.error(e);
		}
	}
	public static void addLog(IFormView view, String opKey, String opName, String keyWord, MultiLangEnumBridge enumBridge, String... args){
    	try {
			logService.addLog(buildLogInfo(view, opKey, opName, keyWord, enumBridge, args));
		}catch (Exception e){
			log.error(e);
		}
	}
	public static void addLog(String appId, String entityId, String opKey, String keyWord){
		try {
			logService.addLog(buildLogInfo(appId, entityId, opKey, "", keyWord, null));
		}catch (Exception e){
			log.error(e);
		}
	}
	public static void addLog(IFormView view, String opKey, String opName, String keyWord) {
		try {
			logService.addLog(buildLogInfo(view, opKey, opName, keyWord, null));
		}catch (Exception e){
			log.error(e);
		}
	}

	/**
	 * The description is stored as the keyword, the operation key is empty and no description enum
	 * is set.
	 */
	public static void addLog(IFormView view, String opName, String description){
		try {
			logService.addLog(buildLogInfo(view,"",  opName, description,  null));
		}catch (Exception e){
			log.error(e);
		}
	}

	private static AppLogInfo buildLogInfo(IFormView view, String opKey, String opName, String keyWord, MultiLangEnumBridge enumBridge, String... args) {
		String appId = view.getFormShowParameter().getAppId();
		String entityId = view.getEntityId();
		// List views report their bill form id instead of the view's own entity id, so the record
		// names the bill form behind the list.
		if(view instanceof IListView) {
			entityId = ((IListView)view).getBillFormId();
		}
		return buildLogInfo(appId, entityId , opKey, opName, keyWord, enumBridge, args);
	}
	public static AppLogInfo buildLogInfo(String appId, String entityId, String opKey, String opName, String keyWord, MultiLangEnumBridge enumBridge, String... args) {
		OpLogAppInfo logInfo = new OpLogAppInfo();
		logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));

		// This overload treats appId as an app number and resolves it through BizAppServiceHelp.
		// The MultiLangEnumBridge overload below stores appId exactly as given.
		String bizAppid = BizAppServiceHelp.getAppIdByAppNumber(appId);
		logInfo.setBizAppID(bizAppid);
		logInfo.setBizObjID(entityId);

		logInfo.setOrgID(RequestContext.get().getOrgId());
		logInfo.setOpTime(new Date());
		logInfo.setClientType(RequestContext.get().getClient());
		logInfo.setClientIP(RequestContext.get().getLoginIP());

		logInfo.setOpName(opKey, opName);
		logInfo.setKeyWord(keyWord);
		// The description is only set when an enum template is supplied, and args are passed along
		// with it.
		if(enumBridge != null) {
			logInfo.setOpDesc(enumBridge, args);
		}
		return logInfo;
	}

	public static AppLogInfo buildLogInfo(String appId, String entityId, String opKey, MultiLangEnumBridge opName, String keyWord, MultiLangEnumBridge enumBridge, String... args) {
		OpLogAppInfo logInfo = new OpLogAppInfo();
		logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
		logInfo.setBizAppID(appId);
		logInfo.setBizObjID(entityId);

		logInfo.setOrgID(RequestContext.get().getOrgId());
		logInfo.setOpTime(new Date());
		logInfo.setClientType(RequestContext.get().getClient());
		logInfo.setClientIP(RequestContext.get().getLoginIP());

		logInfo.setOpName(opKey, opName);
		logInfo.setKeyWord(keyWord);
		if(enumBridge != null) {
			logInfo.setOpDesc(enumBridge, args);
		}
		return logInfo;
	}
}
