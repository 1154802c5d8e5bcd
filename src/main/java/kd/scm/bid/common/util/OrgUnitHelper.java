package kd.scm.bid.common.util;

/**
 * @Description 组织
 */
public class OrgUnitHelper {

    /** 根组织 id */
    public static final long ROOT_ORG_ID = 100000L;
}
