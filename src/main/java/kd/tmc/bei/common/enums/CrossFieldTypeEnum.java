/*
 * Maps the cross-check field kinds to the string codes 1 to 6, which getValue returns.
 */
package kd.tmc.bei.common.enums;

/**
 * 交叉校验字段类型，值与交叉字段 fieldtype 中保存的值一致。
 */
public enum CrossFieldTypeEnum {
	TEXT("1"),
	DECIMAL("2"),
	COMBOX("3"),
	F7("4"),
	BOOL("5"),
	DATE("6");

	private final String value;

	CrossFieldTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
