// A stand-in for the platform's OpLogAppInfo.
package kd.bos.log.api;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo extends AppLogInfo {
	private String opKey;
	private String keyWord;

	public String getOpKey() { return opKey; }
	public String getKeyWord() { return keyWord; }
	public void setKeyWord(String keyWord) { this.keyWord = keyWord; }

	public void setOpName(String opKey, String opName) {
		this.opKey = opKey;
		setOpName(opName);
	}

	public void setOpName(String opKey, MultiLangEnumBridge opName) {
		setOpName(opKey, opName == null ? null : opName.getDescription());
	}

	public void setOpDesc(MultiLangEnumBridge desc, String... args) {
		setOpDescription(args == null || args.length == 0 ? desc.getDescription() : String.format(desc.getDescription(), (Object[]) args));
	}
}
