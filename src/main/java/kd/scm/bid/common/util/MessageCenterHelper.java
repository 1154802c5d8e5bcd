/*
 * Saves one bid_message record per receiver, built from shared parameters.
 */
package kd.scm.bid.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 消息中心
 */
public class MessageCenterHelper {

    /**
     * @Description 给每个接收人发一条消息（bid_message）：消息参数（单据 id 记为 billid）、接收人、通知方式
     */
    public static void sendMessagesToOpetator(Map<String, Object> msgParam, boolean isToDo, List<Long> receiverIds,
            String notifyType) {
        for (Long receiverId : receiverIds) {
            DynamicObject message = BusinessDataServiceHelper.newDynamicObject("bid_message");
            // Every map entry is copied as a field, except that key id is written as billid so it
            // does not set the message's own id. For example, {id: 9, title: x} sets billid 9 and
            // title x.
            msgParam.forEach((key, value) -> message.set("id".equals(key) ? "billid" : key, value));
            message.set("receiver", receiverId);
            message.set("notifytype", notifyType);
            message.set("istodo", isToDo);
            // Each message is saved on its own, so an empty receiver list saves nothing.
            SaveServiceHelper.save(new DynamicObject[] {message});
        }
    }
}
