// A stand-in for the platform's EntityOperate.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;

/** An operation run on a page (the source of the operation events). */
public class EntityOperate {
	private final OperateOption option;

	public EntityOperate(OperateOption option) {
		this.option = option;
	}

	public OperateOption getOption() {
		return option;
	}
}
