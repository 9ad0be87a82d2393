// Replacement of the maker's shared library: pay states of bank payment bills.
package kd.tmc.fbp.common.enums;

public enum BeBillStatusEnum {
    /** 交易成功 */
    TS("TS"),
    /** 交易失败 */
    TF("TF"),
    /** 部分成功 */
    PS("PS");

    private final String value;

    BeBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
