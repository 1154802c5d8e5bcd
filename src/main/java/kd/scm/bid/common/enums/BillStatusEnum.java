package kd.scm.bid.common.enums;

/**
 * @Description 单据状态；A 与 D 为有效的开标单，新开标单为 D，XX 为已作废的开标单
 */
public enum BillStatusEnum {
    SAVE("A"), AUDITED("C"), DISBEGIN("D"), OPEN("E"), COMPLETE("F"), INVALID("X"), INVALIDXX("XX");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
