// A stand-in for the platform's TreeNodeFilter.
package kd.bos.svc.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Drops the clouds and apps marked hidden (FVISIBLE = '0'); returns new, modifiable lists. */
public class TreeNodeFilter {
	public List<TreeNode> filterCloudTreeNode(List<TreeNode> clouds) {
		return visible(clouds, "T_META_BIZCLOUD");
	}

	public List<TreeNode> filterAppTreeNode(List<TreeNode> apps) {
		return visible(apps, "T_META_BIZAPP");
	}

	/** A user who is not an administrator may pick only the apps some permission row of theirs names. */
	public static void addF7AdminFilter(ListShowParameter param) {
		long userId = RequestContext.get().getCurrUserId();
		if (PermissionServiceHelper.isAdminUser(userId, AdminType.Administrator)) {
			return;
		}
		List<String> apps = DB.query(DBRoute.basedata, "SELECT DISTINCT FAPPID FROM T_PERM_USERPERM WHERE FUSERID = ?",
				new Object[] { userId }, rs -> {
					List<String> ids = new ArrayList<>();
					while (rs.next()) {
						ids.add(rs.getString(1));
					}
					return ids;
				});
		param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", apps));
	}

	private static List<TreeNode> visible(List<TreeNode> nodes, String table) {
		Set<String> hidden = DB.query(DBRoute.meta, "SELECT FID FROM " + table + " WHERE FVISIBLE = '0'", new Object[0], rs -> {
			Set<String> ids = new HashSet<>();
			while (rs.next()) {
				ids.add(rs.getString(1));
			}
			return ids;
		});
		List<TreeNode> result = new ArrayList<>();
		if (nodes != null) {
			for (TreeNode node : nodes) {
				if (!hidden.contains(node.getId())) {
					result.add(node);
				}
			}
		}
		return result;
	}
}
