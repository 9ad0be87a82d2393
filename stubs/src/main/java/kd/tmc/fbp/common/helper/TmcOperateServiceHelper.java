// Replacement of the maker's shared library: runs operations through the host's operation service.
package kd.tmc.fbp.common.helper;

import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TmcOperateServiceHelper {

    /** Runs the operation; a failed result throws KDBizException with its messages. */
    public static OperationResult execOperate(String operateKey, String entityName, DynamicObject[] objs, OperateOption option) {
        return checkResult(OperationServiceHelper.executeOperate(operateKey, entityName, objs, option));
    }

    /** Runs the operation; a failed result throws KDBizException with its messages. */
    public static OperationResult execOperate(String operateKey, String entityName, Object[] pks, OperateOption option) {
        return checkResult(OperationServiceHelper.executeOperate(operateKey, entityName, pks, option));
    }

    public static OperationResult execOperateWithoutThrow(String operateKey, String entityName, Object[] pks, OperateOption option) {
        return OperationServiceHelper.executeOperate(operateKey, entityName, pks, option);
    }

    private static OperationResult checkResult(OperationResult result) {
        if (!result.isSuccess()) {
            String message = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                    .collect(Collectors.joining("\r\n"));
            throw new KDBizException(message.isEmpty() ? result.getMessage() : message);
        }
        return result;
    }
}
