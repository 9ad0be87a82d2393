/*
 * Holds the stored type code for a bank balance query task.
 */
package kd.tmc.bei.common.enums;

/**
 * 银行查询任务类型。
 */
public enum QueryTypeEnum {
	BALANCE("balance");

	private final String value;

	QueryTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
