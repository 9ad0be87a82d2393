// Replacement of the maker's shared library: an executor run by the signing framework.
package kd.tmc.fbp.common.sign;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public interface ISignExecutor {

    /** Prepares the bills to sign and returns their ids. */
    List<Object> prepareSignData();

    String getId();

    OperationResult doSignOperation(List<Object> dataIdList, OperateOption option);

    void doSignOperateSuccess(List<Object> successIdList);

    void doSignOperateFailed(Exception e);

    String getErrorMessage();
}
