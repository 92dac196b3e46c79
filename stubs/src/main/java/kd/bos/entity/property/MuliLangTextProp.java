// A stand-in for the platform's MuliLangTextProp.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class MuliLangTextProp extends TextProp {
	public MuliLangTextProp() {
		setPropertyType(LocaleString.class);
		setDefaultValue(null);
	}
}
