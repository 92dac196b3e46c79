// A stand-in for the platform's FormShowParameter.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** What to open: form id, page id (generated up front), a stored record's primary key, open style, custom params, extra plugins, close callback. */
public class FormShowParameter {
	private static final AtomicLong SEQ = new AtomicLong();
	private String formId;
	private String pageId = "page" + SEQ.incrementAndGet();
	private String parentPageId;
	private String appId;
	private Object pkId;
	private OpenStyle openStyle = new OpenStyle();
	private final Map<String, Object> customParams = new HashMap<>();
	private final List<String> custPlugins = new ArrayList<>();
	private CloseCallBack closeCallBack;
	private boolean hasRight;

	public static void resetPageIds() {
		SEQ.set(0);
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getParentPageId() {
		return parentPageId;
	}

	public void setParentPageId(String parentPageId) {
		this.parentPageId = parentPageId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public Object getPkId() {
		return pkId;
	}

	public void setPkId(Object pkId) {
		this.pkId = pkId;
	}

	public String getServiceAppId() {
		return appId;
	}

	public FormConfig getFormConfig() {
		return FormMetadataCache.getFormConfig(formId);
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	public void setOpenStyle(OpenStyle openStyle) {
		this.openStyle = openStyle;
	}

	public Object getCustomParam(String key) {
		return customParams.get(key);
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public void addCustPlugin(String className) {
		custPlugins.add(className);
	}

	public List<String> getCustPlugins() {
		return custPlugins;
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	public void setHasRight(boolean hasRight) {
		this.hasRight = hasRight;
	}
}
