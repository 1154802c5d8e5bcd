package kd.scm.bid.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * @Description 按项目所属应用设置单据的实体类型
 */
public class EntityTypeHelper {

    /**
     * @Description 单据的 entitytypeid 随项目的应用：rebm 项目的开标单为 rebm_bidopen
     * @param bill 单据
     * @param formId bid 应用的单据标识
     * @param projectField 项目字段
     */
    public static void setEntityType(DynamicObject bill, String formId, String projectField) {
        DynamicObject project = bill.getDynamicObject(projectField);
        String projectType = project == null ? null : project.getString("entitytypeid");
        if (StringUtils.isBlank(projectType)) {
            bill.set("entitytypeid", formId);
        } else {
            bill.set("entitytypeid", projectType.split("_")[0] + formId.substring(formId.indexOf('_')));
        }
    }
}
