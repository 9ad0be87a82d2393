/*
 * Holds the stored code for the outgoing lending direction.
 */
package kd.tmc.bei.common.enums;

/**
 * 借贷方向：付出。
 */
public enum LendingDirectionEnum {
	OUT("2");

	private final String value;

	LendingDirectionEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
