// Replacement of the maker's shared library: application numbers.
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    BEI("bei");

    private final String value;

    TmcAppEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
