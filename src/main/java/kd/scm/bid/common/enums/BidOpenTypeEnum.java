/*
 * Opening type codes, each value the same as its constant's name.
 */
package kd.scm.bid.common.enums;

/**
 * @Description 开标类型：商务标、技术标、技术标+商务标
 */
public enum BidOpenTypeEnum {
    BUSSINESS("BUSSINESS"), TECHNICAL("TECHNICAL"), MULTI("MULTI");

    private final String value;

    BidOpenTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
