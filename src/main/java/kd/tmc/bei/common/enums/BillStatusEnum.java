/*
 * Maps the bill status constants to the one-letter codes stored on bills, A to D.
 */
package kd.tmc.bei.common.enums;

/**
 * 单据状态：暂存、已提交、已审核、审批中。
 */
public enum BillStatusEnum {
	SAVE("A"),
	SUBMIT("B"),
	AUDIT("C"),
	BEING("D");

	private final String value;

	BillStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
