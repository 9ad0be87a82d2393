/*
 * Passes an operation straight to TmcOperateServiceHelper.execOperate and returns its result
 * unchanged; all failure handling lies in that call.
 */
package kd.tmc.bei.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

public class OperateServiceHelper {

	/**
	 * 执行操作，操作失败时抛出异常，异常信息为各条错误信息。
	 */
	public static OperationResult execOperate(String operateKey, String entityName, Object[] pks, OperateOption option) {
		return TmcOperateServiceHelper.execOperate(operateKey, entityName, pks, option);
	}
}
