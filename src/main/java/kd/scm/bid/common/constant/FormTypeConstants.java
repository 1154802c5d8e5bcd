package kd.scm.bid.common.constant;

/**
 * @Description 单据标识
 */
public class FormTypeConstants {

    /**
     * @Description 类所在应用（包名 kd.scm.bid 或 kd.scm.rebm）的前缀加单据名，如 bid_bidopen
     */
    public static String getFormConstant(String name, Class<?> clazz) {
        return clazz.getPackage().getName().split("\\.")[2] + "_" + name;
    }
}
