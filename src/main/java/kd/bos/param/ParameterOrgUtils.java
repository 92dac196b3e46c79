package kd.bos.param;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 参数组织工具类
 */
public class ParameterOrgUtils {

	/**
	 * The virtual root stands above every org; as a copy source it means no org (id 0).
	 */
	public static class VirtualRootOrg {
		private final long orgId;
		private final String name;

		VirtualRootOrg(long orgId, String name) {
			this.orgId = orgId;
			this.name = name;
		}

		public long getOrgId() {
			return orgId;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * The org that holds the parameters of the whole group: the root of the org tree.
	 */
	public static long getParamRootOrgId() {
		return OrgUnitServiceHelper.getRootOrgId();
	}

	public static VirtualRootOrg getVirtualRootOrg() {
		return new VirtualRootOrg(0L, ResManager.loadKDString("虚拟根组织", "ParameterOrgUtils_0", "bos-parameter"));
	}

	/**
	 * Orgs form a tree unless the system property "kd.org.flat" is "true".
	 */
	public static boolean isTreeOrg() {
		return !Boolean.parseBoolean(System.getProperty("kd.org.flat"));
	}
}
