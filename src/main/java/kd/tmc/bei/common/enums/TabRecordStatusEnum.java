/*
 * Maps the three record tab statuses to the stored codes 0, 1 and 2.
 */
package kd.tmc.bei.common.enums;

/**
 * 工作台记账页签状态：待确认、已确认、无需确认。
 */
public enum TabRecordStatusEnum {
	NORECORD("0"),
	ALRECORD("1"),
	NONEEDRECORD("2");

	private final String value;

	TabRecordStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
