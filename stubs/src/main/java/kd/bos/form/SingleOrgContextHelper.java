// A stand-in for the platform's SingleOrgContextHelper.
package kd.bos.form;

public class SingleOrgContextHelper {
	public static void createSystemParamSingleOrgContext(IFormView view, boolean orgVisible) {
		view.getPageCache().put("systemParamSingleOrgContext", String.valueOf(!orgVisible));
	}
}
