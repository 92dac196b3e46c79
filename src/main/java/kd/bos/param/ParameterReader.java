package kd.bos.param;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamPublishObject;

/**
 * Reads the parameter bindings of clouds and apps (T_BAS_SYSPARACONSOLE) and the account books of
 * stored parameters (T_BAS_SYSPARAMETER) straight from the database.
 */
public class ParameterReader {

	private static final String BLANK = " ";

	/**
	 * The enabled bindings of an app, else of a cloud, else the public ones (no cloud, no app).
	 */
	public static List<ParamPublishObject> getParameterObjects(String cloudId, String appId) {
		String sql = "SELECT FID, FCLOUDID, FAPPID, FFORMID, FACTBOOKENABLE FROM T_BAS_SYSPARACONSOLE WHERE FENABLED = '1'";
		List<SqlParameter> params = new ArrayList<>(2);
		if (StringUtils.isNotBlank(appId)) {
			sql += " AND FAPPID = ?";
			params.add(new SqlParameter("FAPPID", Types.VARCHAR, appId));
		} else if (StringUtils.isNotBlank(cloudId)) {
			sql += " AND FCLOUDID = ? AND FAPPID = ?";
			params.add(new SqlParameter("FCLOUDID", Types.VARCHAR, cloudId));
			params.add(new SqlParameter("FAPPID", Types.VARCHAR, BLANK));
		} else {
			sql += " AND FCLOUDID = ? AND FAPPID = ?";
			params.add(new SqlParameter("FCLOUDID", Types.VARCHAR, BLANK));
			params.add(new SqlParameter("FAPPID", Types.VARCHAR, BLANK));
		}
		return DB.query(DBRoute.basedata, sql + " ORDER BY FID", params.toArray(new SqlParameter[0]), rs -> {
			List<ParamPublishObject> list = new ArrayList<>();
			while (rs.next()) {
				ParamPublishObject po = new ParamPublishObject();
				po.setId(rs.getString("FID"));
				po.setCloudId(StringUtils.isBlank(rs.getString("FCLOUDID")) ? null : rs.getString("FCLOUDID"));
				po.setAppId(StringUtils.isBlank(rs.getString("FAPPID")) ? null : rs.getString("FAPPID"));
				po.setFormId(rs.getString("FFORMID"));
				po.setActBookEnable("1".equals(rs.getString("FACTBOOKENABLE")));
				list.add(po);
			}
			return list;
		});
	}

	public static ParamPublishObject getParameterObject(String cloudId, String appId) {
		List<ParamPublishObject> objects = getParameterObjects(cloudId, appId);
		return objects.isEmpty() ? null : objects.get(0);
	}

	/**
	 * The account-book type id stored for the org's parameter of this cloud or app, or null.
	 */
	public static Object queryAcctBookId(String cloudId, String appId, String viewType, long orgId) {
		Map<String, Long> books = queryAcctBook(new AppParam(cloudId, appId, viewType, orgId, 0L, 0L));
		return books == null ? null : books.get("FACCTBOOKID");
	}

	/**
	 * The book ids (FACCTBOOKID, FACCTINGBOOKID) of the org's first stored row that has a book,
	 * or null when there is none.
	 */
	public static Map<String, Long> queryAcctBook(AppParam appParam) {
		ParamPublishObject po = getParameterObject(appParam.getCloudId(), appParam.getAppId());
		if (po == null) {
			return null;
		}
		String sql = "SELECT FACCTBOOKID, FACCTINGBOOKID FROM T_BAS_SYSPARAMETER WHERE FPARAMID = ? AND FVIEWTYPEID = ?"
				+ " AND FORGID = ? AND (FACCTBOOKID <> 0 OR FACCTINGBOOKID <> 0) ORDER BY FID";
		SqlParameter[] params = {new SqlParameter("FPARAMID", Types.VARCHAR, po.getId()),
				new SqlParameter("FVIEWTYPEID", Types.VARCHAR, appParam.getViewType()),
				new SqlParameter("FORGID", Types.BIGINT, appParam.getOrgId())};
		return DB.query(DBRoute.basedata, sql, params, rs -> {
			if (!rs.next()) {
				return null;
			}
			Map<String, Long> map = new HashMap<>(2);
			map.put("FACCTBOOKID", rs.getLong("FACCTBOOKID"));
			map.put("FACCTINGBOOKID", rs.getLong("FACCTINGBOOKID"));
			return map;
		});
	}
}
