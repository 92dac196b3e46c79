// A stand-in for the platform's Lang.
package kd.bos.lang;

public enum Lang {
	zh_CN, en_US;

	public String getLangTag() {
		return name().replace('_', '-');
	}
}
