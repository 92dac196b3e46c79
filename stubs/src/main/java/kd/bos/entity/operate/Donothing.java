// A stand-in for the platform's Donothing.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;

public class Donothing extends EntityOperate {
	public Donothing(OperateOption option) {
		super(option);
	}
}
