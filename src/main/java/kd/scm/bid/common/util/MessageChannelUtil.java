/*
 * Reads the notify type set for one scene on one form.
 */
package kd.scm.bid.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 消息渠道（bid_msgchannel：scene、formid、notifytype）
 */
public class MessageChannelUtil {

    /**
     * @Description 单据某场景的消息通知方式，未设置时为 null
     */
    public static String getNotifyType(String scene, String formId) {
        // Both scene and formId must match, and only notifytype is queried.
        DynamicObject channel = QueryServiceHelper.queryOne("bid_msgchannel", "notifytype", new QFilter[] {
                new QFilter("scene", "=", scene), new QFilter("formid", "=", formId)});
        return channel == null ? null : channel.getString("notifytype");
    }
}
