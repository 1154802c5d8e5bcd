/*
 * Bid opening order codes, each value the same as its constant's name. The example project stores
 * UNIONOPEN as its bidopentype.
 */
package kd.scm.bid.common.enums;

/**
 * @Description 开标方式：合并开标、先商务后技术、先技术后商务
 */
public enum BidOpenSelectTypeEnum {
    UNIONOPEN("UNIONOPEN"), BUSSINESSTECH("BUSSINESSTECH"), TECHBUSINESS("TECHBUSINESS");

    private final String value;

    BidOpenSelectTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
