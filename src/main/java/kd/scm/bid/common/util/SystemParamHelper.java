/*
 * Reads one boolean application parameter for an app and org.
 */
package kd.scm.bid.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 应用参数（bid_sysparam：appid、org、paramkey、paramvalue）
 */
public class SystemParamHelper {

    /**
     * @Description 应用在组织下的参数，未设置时为 false
     */
    public static boolean getSystemParameter(String appId, long orgId, String paramKey) {
        // All three filters must hold, which matches the record BidOpenExample.saveEnable writes
        // (app, root org id, key enable).
        DynamicObject param = BusinessDataServiceHelper.loadSingle("bid_sysparam", "paramvalue", new QFilter[] {
                new QFilter("appid", "=", appId), new QFilter("org", "=", orgId),
                new QFilter("paramkey", "=", paramKey)});
        // A stored value read as false gives false, the same as a missing record.
        return param != null && param.getBoolean("paramvalue");
    }
}
