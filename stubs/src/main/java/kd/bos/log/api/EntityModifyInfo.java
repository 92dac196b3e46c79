// A stand-in for the platform's EntityModifyInfo.
package kd.bos.log.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class EntityModifyInfo {
	private String keyID;
	private String caption;
	private final Map<String, FieldModifyInfo> fields = new LinkedHashMap<>();

	public String getKeyID() { return keyID; }
	public void setKeyID(String keyID) { this.keyID = keyID; }
	public String getCaption() { return caption; }
	public void setCaption(String caption) { this.caption = caption; }
	public Map<String, FieldModifyInfo> getFields() { return fields; }

	public void addField(String key, FieldModifyInfo info) {
		fields.put(key, info);
	}

	@Override
	public String toString() {
		return caption + ": " + fields.values().stream().map(String::valueOf).collect(Collectors.joining("; "));
	}
}
