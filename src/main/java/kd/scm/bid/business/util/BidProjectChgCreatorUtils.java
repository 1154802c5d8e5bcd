/*
 * Maps each responsibility code of a project's members to one user.
 */
package kd.scm.bid.business.util;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 按项目成员的职责取单据创建人
 */
public class BidProjectChgCreatorUtils {

    /**
     * @Description 职责编码（06 综合、11 技术、12 商务）对应的项目成员用户，每个编码取第一个成员
     * @param bidProject 投标项目
     */
    public static HashMap<String, DynamicObject> getCreatorNew(DynamicObject bidProject) {
        HashMap<String, DynamicObject> creators = new HashMap<>();
        for (DynamicObject member : bidProject.getDynamicObjectCollection("memberentity")) {
            String respBusiness = member.getString("respbusiness");
            if (respBusiness != null) {
                // Codes are split on commas and trimmed, so "06, 12" gives 06 and 12. putIfAbsent
                // keeps the first member in entry order: with 501 on 06,12 and 503 on 12, code 12
                // maps to 501. Members whose respbusiness is null are skipped.
                for (String code : respBusiness.split(",")) {
                    creators.putIfAbsent(code.trim(), member.getDynamicObject("user"));
                }
            }
        }
        return creators;
    }
}
