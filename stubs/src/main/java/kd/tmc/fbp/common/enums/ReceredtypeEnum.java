// Replacement of the maker's shared library: confirmation statuses of received/paid transaction details.
package kd.tmc.fbp.common.enums;

public enum ReceredtypeEnum {
    /** 待确认 */
    Pending("0"),
    /** 已确认 */
    ACCOUNTED("3"),
    /** 无需确认 */
    NOCONFIRM("4"),
    /** 部分确认 */
    PARTCONFIRM("5");

    private final String value;

    ReceredtypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
