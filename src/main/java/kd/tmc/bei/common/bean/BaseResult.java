/*
 * Holds a service result code and its message; both fields are final, set only by the constructor,
 * and have no setters.
 */
package kd.tmc.bei.common.bean;

/**
 * 服务调用结果：结果编码（见 ResultCodeEnum）与结果信息。
 */
public class BaseResult<T> {

	private final String resultCode;

	private final String resultMsg;

	public BaseResult(String resultCode, String resultMsg) {
		this.resultCode = resultCode;
		this.resultMsg = resultMsg;
	}

	public String getResultCode() {
		return resultCode;
	}

	public String getResultMsg() {
		return resultMsg;
	}
}
