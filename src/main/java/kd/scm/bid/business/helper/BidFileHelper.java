/*
 * Deletes and copies the attachment records (bos_attachment) of one attachment panel on one bill.
 * It also turns attachment maps into saved bd_attachment records. Removal and copying both pick a
 * panel with the same three filters: bill form, bill key and panel name.
 */
package kd.scm.bid.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.history.call.BidingUpCall;

/**
 * @Description 附件（bos_attachment）的删除与复制
 */
public class BidFileHelper {

    /**
     * The three filters hold together. For example, ("ten_bidding", 42, "attainvite9") matches
     * only rows of bill 42 of that form in that panel.
     */
    private static QFilter[] panelFilters(String formId, Object pkId, String panel) {
        return new QFilter[] {new QFilter("fbilltype", "=", formId), new QFilter("finterid", "=", pkId),
                new QFilter("fattachmentpanel", "=", panel)};
    }

    /**
     * @Description 删除单据附件面板中的全部附件
     */
    public static void removeAllFile(String formId, Object pkId, String panel) {
        // Deletes by filter without loading first. A panel that holds nothing deletes nothing.
        DeleteServiceHelper.delete("bos_attachment", panelFilters(formId, pkId, panel));
    }

    /**
     * @Description 将 A 单据附件面板中的附件复制到 B 单据的附件面板
     */
    public static void copyFileFromAToB(String formIdA, Object pkIdA, String panelA, String formIdB, Object pkIdB,
            String panelB) {
        // Loads A's panel rows with only the id field, has BidingUpCall.copyFile build copies
        // aimed at B's form, key and panel, and saves them in one batch. pkIdB goes through
        // toString and Long.valueOf, so it must print as a whole number, or NumberFormatException
        // is thrown.
        List<DynamicObject> copies = new BidingUpCall().copyFile(formIdB, Long.valueOf(pkIdB.toString()), panelB,
                BusinessDataServiceHelper.load("bos_attachment", "id", panelFilters(formIdA, pkIdA, panelA)));
        SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
    }

    /**
     * @Description 由附件面板中的附件生成分录附件字段的附件（bd_attachment）
     */
    public static List<DynamicObject> copyToEntryAttachment(List<Map<String, Object>> attachmentList) {
        // Each map gives name from fattachmentname, url from ffileid and size from
        // fattachmentsize. Other keys are ignored, and a missing key sets the field to null.
        List<DynamicObject> attachments = new ArrayList<>();
        for (Map<String, Object> attach : attachmentList) {
            DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
            attachment.set("name", attach.get("fattachmentname"));
            attachment.set("url", attach.get("ffileid"));
            attachment.set("size", attach.get("fattachmentsize"));
            attachments.add(attachment);
        }
        // All new records are saved in one call, and the same list is returned. An empty input
        // list saves nothing and returns an empty list.
        SaveServiceHelper.save(attachments.toArray(new DynamicObject[0]));
        return attachments;
    }
}
