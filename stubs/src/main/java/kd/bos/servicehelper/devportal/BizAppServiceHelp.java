// A stand-in for the platform's BizAppServiceHelp.
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;

/** Clouds (T_META_BIZCLOUD) and their apps (T_META_BIZAPP; extension apps, those with a master, are left out). */
public class BizAppServiceHelp {
	public static String getAppIdByAppNumber(String appNumber) {
		return DB.query(DBRoute.meta, "SELECT FID FROM T_META_BIZAPP WHERE FNUMBER = ?", new Object[] { appNumber },
				rs -> rs.next() ? rs.getString(1) : null);
	}

	/** A root node, under it one node per cloud (data "cloud"), under each cloud its apps (data "app", leaves; only deployed ones, status '2', when asked), in sequence order. */
	public static TreeNode getSubsysTree(String cloudId, String appId, String filter, String level,
			boolean onlyDeployed, boolean withCloud, boolean withApp) {
		TreeNode root = new TreeNode("", "", "");
		Map<String, TreeNode> clouds = DB.query(DBRoute.meta, "SELECT FID, FNAME, FNUMBER FROM T_META_BIZCLOUD ORDER BY FSEQ, FNUMBER",
				new Object[0], rs -> {
					Map<String, TreeNode> map = new LinkedHashMap<>();
					while (rs.next()) {
						map.put(rs.getString(1), node(root.getId(), rs.getString(1), rs.getString(2), rs.getString(3), "cloud"));
					}
					return map;
				});
		DB.query(DBRoute.meta, "SELECT FID, FNAME, FNUMBER, FBIZCLOUDID FROM T_META_BIZAPP WHERE (FMASTERID = ' ' OR FMASTERID IS NULL)"
				+ (onlyDeployed ? " AND FDEPLOYSTATUS = '2'" : "") + " ORDER BY FSEQ, FNUMBER", new Object[0], rs -> {
					while (rs.next()) {
						TreeNode cloud = clouds.get(rs.getString(4));
						if (cloud != null) {
							cloud.getChildren().add(node(cloud.getId(), rs.getString(1), rs.getString(2), rs.getString(3), "app"));
						}
					}
					return null;
				});
		root.setChildren(new ArrayList<>(clouds.values()));
		return root;
	}

	private static TreeNode node(String parentId, String id, String name, String number, String data) {
		TreeNode node = new TreeNode(parentId, id, name, data);
		node.setLongNumber(number);
		if ("cloud".equals(data)) {
			node.setChildren(new ArrayList<>());
		}
		return node;
	}
}
