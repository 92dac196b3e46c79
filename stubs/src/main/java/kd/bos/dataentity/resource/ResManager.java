// A stand-in for the platform's ResManager.
package kd.bos.dataentity.resource;

/** Returns the given default text (formatted with the arguments when there are any). */
public class ResManager {
	public static String loadKDString(String text, String resourceId, String project, Object... args) {
		return args == null || args.length == 0 || text == null ? text : String.format(text, args);
	}
}
