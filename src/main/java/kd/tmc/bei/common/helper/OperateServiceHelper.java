package kd.tmc.bei.common.helper;

import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OperateServiceHelper {

	/**
	 * 执行操作，操作失败时抛出异常，异常信息为各条错误信息。
	 */
	public static OperationResult execOperate(String operateKey, String entityName, Object[] pks, OperateOption option) {
		OperationResult result = OperationServiceHelper.executeOperate(operateKey, entityName, pks, option);
		if (!result.isSuccess()) {
			throw new KDBizException(result.getAllErrorOrValidateInfo().stream()
					.map(IOperateInfo::getMessage).collect(Collectors.joining("\r\n")));
		}
		return result;
	}
}
