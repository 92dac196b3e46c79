/*
 * Writes a parameter's JSON to its T_BAS_SYSPARAMETER row, taking the key and filters from
 * ParameterReaderServiceImpl so that writes land on the same row reads look up. An existing row is
 * updated in place; otherwise a row is inserted with a new global id. The caches of the app, or of
 * the public form, are then dropped so the next read reloads from the database.
 */
package kd.bos.param.impl;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.param.AppParam;
import kd.bos.param.ParameterCache;
import kd.bos.param.ParameterUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 参数保存服务：inserts or updates the stored row of a parameter, then clears its caches.
 */
public class ParameterWriterServiceImpl {

	public void saveSystemParameter(AppParam appParam, String json) {
		AppParam key = ParameterReaderServiceImpl.getStorageKey(appParam);
		// A null key means no bound parameter form, so nothing is written and no cache is touched.
		if (key == null) {
			return;
		}
		DynamicObject row = QueryServiceHelper.queryOne("bos_svc_sysparameter", "id",
				ParameterReaderServiceImpl.getStorageFilters(key));
		// Parameter order follows the placeholders: FDATA first, then FID for an update, or FID
		// and the key columns for an insert.
		List<SqlParameter> params = new ArrayList<>(7);
		params.add(new SqlParameter("FDATA", Types.VARCHAR, json));
		if (row != null) {
			params.add(new SqlParameter("FID", Types.BIGINT, row.getLong("id")));
			ParameterUtils.saveOrUpdateParam(params, "UPDATE T_BAS_SYSPARAMETER SET FDATA = ? WHERE FID = ?", true);
		} else {
			params.add(new SqlParameter("FID", Types.BIGINT, DB.genGlobalLongId()));
			params.add(new SqlParameter("FPARAMID", Types.VARCHAR, key.getParamId()));
			params.add(new SqlParameter("FVIEWTYPEID", Types.VARCHAR, key.getViewType()));
			params.add(new SqlParameter("FORGID", Types.BIGINT, key.getOrgId()));
			params.add(new SqlParameter("FACCTBOOKID", Types.BIGINT, key.getActBookId()));
			params.add(new SqlParameter("FACCTINGBOOKID", Types.BIGINT, key.getAcctingBookId()));
			ParameterUtils.saveOrUpdateParam(params, "INSERT INTO T_BAS_SYSPARAMETER (FDATA, FID, FPARAMID, FVIEWTYPEID,"
					+ " FORGID, FACCTBOOKID, FACCTINGBOOKID) VALUES (?, ?, ?, ?, ?, ?, ?)", false);
		}
		clearCache(appParam.getAppId(), key.getFormId());
	}

	/**
	 * Drops the cached values of an app, or of a public parameter form.
	 */
	static void clearCache(String appId, String formId) {
		if (StringUtils.isNotBlank(appId)) {
			ParameterCache.removeParameter(null, appId);
			ParameterCache.removeBatchParameter(null, appId);
		} else {
			ParameterCache.removeParameter(null, null, formId);
		}
	}
}
