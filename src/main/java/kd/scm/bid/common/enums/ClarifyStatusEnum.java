/*
 * Clarification status codes. CLARIFIED is stored as the one-letter code C.
 */
package kd.scm.bid.common.enums;

/**
 * @Description 询标澄清状态：已澄清
 */
public enum ClarifyStatusEnum {
    CLARIFIED("C");

    private final String value;

    ClarifyStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
