// Replacement of the maker's shared library: business types a transaction detail can be matched with.
package kd.tmc.fbp.common.enums;

public enum MatchBizTypeEnum {
    PAY, REC, AGENTPAY, TRANSUP, TRANSDOWN, TRANSHANDLE, EXCHANGE
}
