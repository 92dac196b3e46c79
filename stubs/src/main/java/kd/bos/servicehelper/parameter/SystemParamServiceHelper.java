// A stand-in for the platform's SystemParamServiceHelper.
package kd.bos.servicehelper.parameter;

import java.util.Map;

import kd.bos.entity.param.CustomParam;
import kd.bos.param.impl.ParameterReaderServiceImpl;

public class SystemParamServiceHelper {
	public static Map<String, String> loadCustomParameterFromCache(CustomParam customParam) {
		return new ParameterReaderServiceImpl().loadCustomParameterFromCache(customParam);
	}
}
