// A stand-in for the platform's RunModeServiceHelper.
package kd.bos.servicehelper.runmode;

import java.util.Arrays;
import java.util.stream.Collectors;

/** Blacklisted entity numbers from system property kd.runmode.blacklist (comma-separated), as SQL list text; empty when there is none. */
public class RunModeServiceHelper {
	public static String getEntityNumFromBlacklist() {
		return Arrays.stream(System.getProperty("kd.runmode.blacklist", "").split(","))
				.map(String::trim).filter(s -> !s.isEmpty()).map(s -> "'" + s.replace("'", "''") + "'")
				.collect(Collectors.joining(","));
	}
}
