package kd.tmc.bei.business.service;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 工作台生单服务。
 */
public interface IWorkBenchService {

	/**
	 * 交易明细 pks 生成业务单据，结果写入 result；mode 为 "rule"（按规则）或 "hand"（手工），handleBill 为手工生单所选单据。
	 */
	void execute(Object[] pks, String entityName, OperationResult result, OperateOption option, String handleBill, String mode);
}
