/*
 * Holds the result codes as the lower-case strings success and error.
 */
package kd.tmc.bei.common.enums;

/**
 * 服务返回结果编码。
 */
public enum ResultCodeEnum {
	SUCCESS("success"),
	ERROR("error");

	private final String code;

	ResultCodeEnum(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
