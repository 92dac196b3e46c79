// A stand-in for the platform's EntityOperate.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;

/** An operation run on a page (the source of the operation events). */
public class EntityOperate {
	private final String operateKey;
	private final OperateOption option;

	public EntityOperate(String operateKey, OperateOption option) {
		this.operateKey = operateKey;
		this.option = option;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public OperateOption getOption() {
		return option;
	}
}
