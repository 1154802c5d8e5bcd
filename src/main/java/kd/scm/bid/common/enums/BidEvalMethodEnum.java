/*
 * Evaluation method codes, each code equal to its constant's name.
 */
package kd.scm.bid.common.enums;

/**
 * @Description 评标方法：定量、定性
 */
public enum BidEvalMethodEnum {
    DL("DL"), DX("DX");

    private final String code;

    BidEvalMethodEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
