// A stand-in for the platform's CustomParam.
package kd.bos.entity.param;

import java.util.HashSet;
import java.util.Set;

/** Asks for global custom parameters: a group number and the keys wanted (none: all). */
public class CustomParam {
	private String groupNumber;
	private final Set<String> searchKeySet = new HashSet<>();

	public String getGroupNumber() { return groupNumber; }
	public void setGroupNumber(String groupNumber) { this.groupNumber = groupNumber; }
	public Set<String> getSearchKeySet() { return searchKeySet; }
}
