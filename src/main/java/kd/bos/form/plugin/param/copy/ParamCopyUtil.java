/*
 * Copies stored parameter values from the copy form's source org to each of its target orgs, app
 * by app. getAppMap reads the enabled console bindings once per page and keeps both app maps as
 * JSON in the page cache. copy falls back to those app ids when none is chosen, reads each source
 * map through ParameterReaderServiceImpl and writes one row per target through
 * ParameterWriterServiceImpl.
 */
package kd.bos.form.plugin.param.copy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.param.AppParam;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.param.impl.ParameterReaderServiceImpl;
import kd.bos.param.impl.ParameterWriterServiceImpl;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 参数复制：copies the source org's parameters of the chosen apps (all apps with a parameter
 * form when none is chosen) to every target org of the copy form, scope "0" all values, scope "1"
 * only the keys of the detail rows.
 */
public class ParamCopyUtil {

	private static final String APPID_PARAMID_KEY = "APPID_PARAMID_KEY";
	private static final String APPID_FORMID_KEY = "APPID_FORMID_KEY";
	private static final String DEFAULT_VIEW_TYPE = "15";

	private final IFormView view;

	public ParamCopyUtil(IFormView view) {
		this.view = view;
	}

	/**
	 * App id to parameter id of every enabled app with a parameter form, kept in the page cache.
	 */
	public static Map<String, String> getAppIdParamIdMap(IFormView view) {
		return getAppMap(view, APPID_PARAMID_KEY);
	}

	/**
	 * App id to parameter form id, as getAppIdParamIdMap.
	 */
	public static Map<String, String> getAppIdParamFormIdMap(IFormView view) {
		return getAppMap(view, APPID_FORMID_KEY);
	}

	/**
	 * One query fills both maps and both cache keys, so a miss on either key also serves a later
	 * call for the other.
	 */
	private static Map<String, String> getAppMap(IFormView view, String cacheKey) {
		String json = view.getPageCache().get(cacheKey);
		if (StringUtils.isBlank(json)) {
			Map<String, String> paramIds = new LinkedHashMap<>();
			Map<String, String> formIds = new LinkedHashMap<>();
			// Rows whose app or form is the blank single space are left out; with a repeated
			// FAPPID the last row by FID wins.
			String sql = "SELECT FAPPID, FID, FFORMID FROM T_BAS_SYSPARACONSOLE WHERE FENABLED = '1' AND FAPPID <> ' '"
					+ " AND FFORMID <> ' ' ORDER BY FID";
			DB.query(DBRoute.basedata, sql, new Object[0], rs -> {
				while (rs.next()) {
					paramIds.put(rs.getString("FAPPID"), rs.getString("FID"));
					formIds.put(rs.getString("FAPPID"), rs.getString("FFORMID"));
				}
				return null;
			});
			view.getPageCache().put(APPID_PARAMID_KEY, SerializationUtils.toJsonString(paramIds));
			view.getPageCache().put(APPID_FORMID_KEY, SerializationUtils.toJsonString(formIds));
			json = view.getPageCache().get(cacheKey);
		}
		return SerializationUtils.fromJsonString(json, Map.class);
	}

	public void copy() {
		IDataModel model = view.getModel();
		DynamicObject dataEntity = model.getDataEntity();
		long sourceOrgId = dataEntity.getLong("sourceorg_id");
		// Any paramscope other than "1", null included, means all values are copied.
		boolean allParam = !"1".equals(String.valueOf(model.getValue("paramscope")));
		List<Long> targetOrgIds = new ArrayList<>();
		for (DynamicObject target : dataEntity.getDynamicObjectCollection("targetorg")) {
			targetOrgIds.add(target.getLong("fbasedataid_id"));
		}
		// Groups detail keys by app, e.g. rows (app1,a),(app1,b),(app2,c) give app1→[a,b] and
		// app2→[c].
		Map<String, List<String>> keysByApp = new HashMap<>();
		for (DynamicObject row : dataEntity.getDynamicObjectCollection("paramdetail")) {
			keysByApp.computeIfAbsent(row.getString("paramfieldapp_id"), k -> new ArrayList<>()).add(row.getString("paramfieldkey"));
		}
		List<Object> appIds = new ArrayList<>();
		for (DynamicObject app : dataEntity.getDynamicObjectCollection("copyapp")) {
			appIds.add(app.getString("fbasedataid_id"));
		}
		if (appIds.isEmpty()) {
			appIds.addAll(getAppIdParamIdMap(view).keySet());
		}
		// Nothing is written when no app is chosen and none is bound.
		if (appIds.isEmpty()) {
			return;
		}
		ParameterReaderServiceImpl reader = new ParameterReaderServiceImpl();
		ParameterWriterServiceImpl writer = new ParameterWriterServiceImpl();
		// Only ids that have a bos_devportal_bizapp row are copied.
		for (DynamicObject app : QueryServiceHelper.query("bos_devportal_bizapp", "id,orgfunc",
				new QFilter[] {new QFilter("id", "in", appIds)})) {
			String appId = app.getString("id");
			List<String> keys = keysByApp.get(appId);
			// In key scope an app without detail rows is skipped, not copied in full.
			if (!allParam && keys == null) {
				continue;
			}
			// A blank orgfunc falls back to view type "15".
			String viewType = StringUtils.isBlank(app.getString("orgfunc")) ? DEFAULT_VIEW_TYPE : app.getString("orgfunc");
			Map<String, Object> source = reader.loadSystemParameterFromCache(new AppParam(null, appId, viewType, sourceOrgId, 0L, 0L));
			for (Long targetOrgId : targetOrgIds) {
				AppParam target = new AppParam(null, appId, viewType, targetOrgId, 0L, 0L);
				// All scope writes a copy of the source map; key scope starts from the target's
				// stored values so only listed keys change, e.g. target {a:1,b:2}, source {a:9},
				// keys [a] give {a:9,b:2}.
				Map<String, Object> data = new HashMap<>(allParam ? source : reader.loadSystemParameterFromCache(target));
				if (!allParam) {
					keys.forEach(key -> data.put(key, source.get(key)));
				}
				writer.saveSystemParameter(target, SerializationUtils.toJsonString(data));
			}
		}
	}
}
