/*
 * Cancels application parameter copy, sync and save operations under fixed conditions, and reports
 * the reason as either plain text or a JSON-serialized AppParamMsgTip in the cancel message.
 * beforeCopyParamOperation checks the copy payload: copying all parameters cancels, and so do some
 * parameter keys, while one key throws instead. beforeDoOperation only acts on Donothing
 * operations whose option carries a JSON AppParamValidInfo under "paramValid". The item key in
 * that info chooses between a check of the per-parameter sync flags and a range check on the
 * current decimalfield value.
 */
package kd.bos.param.testplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.FieldTip;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.param.dto.AppParamFieldTip;
import kd.bos.form.plugin.param.dto.AppParamMsgTip;
import kd.bos.form.plugin.param.dto.AppParamValidInfo;
import kd.bos.form.plugin.param.dto.ParamCopyDyObject;
import kd.bos.form.plugin.param.dto.ParamDetailDyObject;
import kd.bos.form.plugin.param.groupcontrol.SelectParamConfig;
import kd.bos.form.plugin.param.operate.BeforeCopyParamEventArgs;
import kd.bos.form.plugin.param.operate.IParamCopyOperatePlugin;

/**
 * 应用参数校验插件
 */
public class TestAppParamValidPlugin extends AbstractFormPlugin implements IParamCopyOperatePlugin {

	@Override
	public void beforeCopyParamOperation(BeforeCopyParamEventArgs args) {
		ParamCopyDyObject paramCopyDyObject = args.getParamCopyDyObject();
		List<ParamDetailDyObject> paramDetailDyObjList = paramCopyDyObject.getParamDetailDyObjList();
		List<Long> targetOrgIdList = paramCopyDyObject.getTargetOrgIdList();
		boolean allParam = paramCopyDyObject.isAllParam();
		// Cancelling here does not return, so the loops below still run and may replace this
		// warning with another message.
		if(allParam){
			args.setCancel(true);
			AppParamMsgTip appParamMsgTip = new AppParamMsgTip(AppParamMsgTip.MessageType.Warning,
					"test copy warning: copy decimalfield", null, null);
			String jsonStr = SerializationUtils.toJsonString(appParamMsgTip);
			args.setCancelMessage(jsonStr);
		}

		// Set when any target org id equals 100000; decimalfield2 only cancels the copy when this
		// flag is set.
		boolean containTestOrg = false;
		for(Long targetOrdId : targetOrgIdList){
			if (100000L == targetOrdId){
				containTestOrg = true;
				break;
			}
		}

		// Each matching key overwrites the cancel message, so the last match in list order wins. A
		// decimalfield1 entry throws and ends the method whatever was set before.
		for(ParamDetailDyObject paramDetailDyObject : paramDetailDyObjList){
			if("decimalfield".equals(paramDetailDyObject.getParamKey())){
				args.setCancel(true);
				args.setCancelMessage("test copy warning: copy decimalfield");
			}else if("decimalfield2".equals(paramDetailDyObject.getParamKey())
					&& containTestOrg){
				args.setCancel(true);
				AppParamMsgTip appParamMsgTip = new AppParamMsgTip(AppParamMsgTip.MessageType.Error,
						"test copy error: copy decimalfield2 to org number 00", null, null);
				String jsonStr = SerializationUtils.toJsonString(appParamMsgTip);
				args.setCancelMessage(jsonStr);
			}else if("decimalfield1".equals(paramDetailDyObject.getParamKey())){
				throw new RuntimeException("test throw exception copy");
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		if (args.getSource() instanceof Donothing) {
			Donothing source = (Donothing) args.getSource();
			AppParamValidInfo validInfo = new AppParamValidInfo();
			// Stays empty when the option lacks the variable, so neither branch below runs and the
			// operation goes ahead.
			String opKey = "";
			if (source.getOption().containsVariable("paramValid")){
				String jsonStr = source.getOption().getVariableValue("paramValid");
				validInfo = SerializationUtils.fromJsonString(jsonStr, AppParamValidInfo.class);
				opKey = validInfo.getItemKey();
			}
			if ("syncparams".equals(opKey)){
				DecimalEdit field = getView().getControl("decimalfield");
				// The sync checks only run when the current view has a decimalfield control.
				if (field!=null){
					// 获取参数是否需要同步
					// 此处返回的是参数key与是否同步的映射
					SelectParamConfig paramConfig = validInfo.getParamConfig();
					Map<String, Boolean> syncParams = paramConfig.getSyncParams();
					for (Map.Entry<String, Boolean> entry : syncParams.entrySet()){
						String paramKey = entry.getKey();
						Boolean isSync = entry.getValue();
						// Only keys flagged for sync cancel. As in the copy check, a later entry's
						// message replaces an earlier one, and decimalfield1 throws.
						if ("decimalfield".equals(paramKey) && isSync){
							args.setCancel(true);
							args.setCancelMessage("test sync error, filed : decimalfield");
						}else if ("decimalfield2".equals(paramKey) && isSync){
							args.setCancel(true);
							AppParamMsgTip appParamMsgTip = new AppParamMsgTip(AppParamMsgTip.MessageType.Warning,
									"test sync error, filed : decimalfield2", null, null);
							String jsonStr = SerializationUtils.toJsonString(appParamMsgTip);
							args.setCancelMessage(jsonStr);
						}else if ("decimalfield1".equals(paramKey) && isSync){
							throw new RuntimeException("test throw exception sync");
						}
					}
				}
			}else if ("save".equals(opKey)){
				// 获取decimalfield字段的值
				BigDecimal value = (BigDecimal)this.getModel().getValue("decimalfield");
				OperateOption option = source.getOption();
				Map<String, String> variables = option.getVariables();
				// This variable is written before any range check, so it is set even when the save
				// goes ahead.
				variables.put("testParamValid", "test");
				double fieldValue = value.doubleValue();
				// Every range is open at both ends, so 50, 60, 70, 80 and anything at or below 50
				// pass. For example, 55 cancels with an error message, 65 throws, 75 cancels with
				// a field tip, and 85 cancels with plain text.
				if (fieldValue > 50 && fieldValue < 60){
					args.setCancel(true);
					AppParamMsgTip appParamMsgTip = new AppParamMsgTip(AppParamMsgTip.MessageType.Error,
							"test save field error: decimalfield value > 50", null, null);
					String jsonStr = SerializationUtils.toJsonString(appParamMsgTip);
					args.setCancelMessage(jsonStr);
				}else if (fieldValue > 60 && fieldValue < 70){
					throw new RuntimeException("test throw exception save");
				}else if (fieldValue > 70 && fieldValue < 80){
					args.setCancel(true);
					// The tip names decimalfield as its field key and goes in the message's
					// field-tip list.
					AppParamFieldTip appParamFieldTip = new AppParamFieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.others,
							"decimalfield", "test save field error: decimalfield value > 70", false);
					List<AppParamFieldTip> list = new ArrayList<>();
					list.add(appParamFieldTip);
					AppParamMsgTip appParamMsgTip = new AppParamMsgTip(AppParamMsgTip.MessageType.Error,
							"test save error check field value", list, null);
					String jsonStr = SerializationUtils.toJsonString(appParamMsgTip);
					args.setCancelMessage(jsonStr);
				}else if (fieldValue > 80){
					args.setCancel(true);
					args.setCancelMessage("test save field error: decimalfield value > 80");
				}
			}
		}
	}
}
