// Host platform stand-in: an error message of an operation.
package kd.bos.entity.operate.result;

public class OperateErrorInfo extends OperateInfo {
}
