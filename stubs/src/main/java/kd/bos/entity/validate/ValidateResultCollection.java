// Host platform stand-in: the validation results of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    /** The distinct pks named by the validation errors. */
    public List<Object> getErrorPkIds() {
        Set<Object> pks = new LinkedHashSet<>();
        for (ValidateResult result : validateErrors) {
            for (OperateErrorInfo info : result.getAllErrorInfo()) {
                if (info.getPkValue() != null) {
                    pks.add(info.getPkValue());
                }
            }
        }
        return new ArrayList<>(pks);
    }
}
