// A stand-in for the platform's IInteService.
package kd.bos.inte.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Enabled languages from system property kd.inte.langs ("zh_CN=Name,en_US=Name"); time format from kd.inte.timeFormat. */
public interface IInteService {
	default List<EnabledLang> getEnabledLang() {
		List<EnabledLang> langs = new ArrayList<>();
		for (String item : System.getProperty("kd.inte.langs", "zh_CN=简体中文,en_US=English,zh_TW=繁體中文").split(",")) {
			String[] pair = item.split("=", 2);
			langs.add(new EnabledLang(pair[0].trim(), pair.length > 1 ? pair[1].trim() : pair[0].trim()));
		}
		return langs;
	}

	default Map<String, String> getTimeFormat(Long userId) {
		return Map.of("timeFormat", System.getProperty("kd.inte.timeFormat", "HH:mm:ss"));
	}
}
