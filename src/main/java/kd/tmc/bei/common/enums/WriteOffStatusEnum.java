/*
 * Holds the stored code 0 for a detail that is not yet written off.
 */
package kd.tmc.bei.common.enums;

/**
 * 交易明细核销状态：未核销。
 */
public enum WriteOffStatusEnum {
	INIT("0");

	private final String value;

	WriteOffStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
