// A stand-in for the platform's LocaleString.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

/** Texts by language name (zh_CN, en_US, ...); the plain text is the current language's, else zh_CN's, else any. */
public class LocaleString extends HashMap<String, String> {
	public static final String DEFAULT_LANG = "zh_CN";

	public LocaleString(String text) {
		setLocaleValue(text);
	}

	public LocaleString(Map<String, String> texts) {
		super(texts);
	}

	private static String currentLang() {
		RequestContext ctx = RequestContext.get();
		return ctx == null || ctx.getLang() == null ? DEFAULT_LANG : ctx.getLang().name();
	}

	public String getLocaleValue() {
		String v = get(currentLang());
		if (v == null) {
			v = get(DEFAULT_LANG);
		}
		if (v == null && !isEmpty()) {
			v = values().iterator().next();
		}
		return v;
	}

	public void setLocaleValue(String text) {
		put(currentLang(), text);
	}

	@Override
	public String toString() {
		String v = getLocaleValue();
		return v == null ? "" : v;
	}
}
