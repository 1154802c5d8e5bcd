// Stand-in for the kd.bos platform (a host program no registry serves): the attachments of a
// bill's panel, read from its bos_attachment rows.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper
{
    public static List<Map<String, Object>> getAttachments(String form, Object pk, String panel)
    {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("bos_attachment", "id", new QFilter[] {
            new QFilter("fbilltype", "=", form), new QFilter("finterid", "=", pk),
            new QFilter("fattachmentpanel", "=", panel)}))
        {
            list.add(new LinkedHashMap<>(row.getValues()));
        }
        return list;
    }
}
