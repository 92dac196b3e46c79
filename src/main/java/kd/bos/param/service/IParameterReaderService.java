/*
 * Reads custom parameters of the system or of one app as key-to-value maps.
 */
package kd.bos.param.service;

import java.util.Map;

import kd.bos.entity.param.AppCustomParam;
import kd.bos.entity.param.CustomParam;

/**
 * 参数读取服务
 */
public interface IParameterReaderService {

	Map<String, String> loadCustomParameterFromCache(CustomParam customParam);

	Map<String, String> loadAppCustomParameterFromCache(AppCustomParam appCustomParam);
}
