// A stand-in for the platform's Save.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;

public class Save extends EntityOperate {
	public Save(OperateOption option) {
		super(option);
	}
}
