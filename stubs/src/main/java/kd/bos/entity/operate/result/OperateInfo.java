// Host platform stand-in: a message of an operation about one data entity (its level is not kept; no stand-in operation sets an error code).
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateInfo implements IOperateInfo {
    private Object pkValue;
    private String message;
    private String errorCode;

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setLevel(ErrorLevel level) {
    }

    public String getErrorCode() {
        return errorCode;
    }
}
