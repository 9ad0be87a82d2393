package kd.tmc.bei.business.service.impl;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.bei.business.service.IWorkBenchService;

public class WorkBenchServiceImpl implements IWorkBenchService {

	@Override
	public void execute(Object[] pks, String entityName, OperationResult result, OperateOption option, String handleBill, String mode) {
		throw new UnsupportedOperationException("WorkBenchServiceImpl.execute");
	}
}
