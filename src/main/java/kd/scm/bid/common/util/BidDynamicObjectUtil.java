/*
 * Builds a comma-separated select-field list for a form from the platform's metadata cache.
 */
package kd.scm.bid.common.util;

import kd.bos.entity.EntityMetadataCache;

/**
 * @Description 数据包工具
 */
public class BidDynamicObjectUtil {

    /**
     * @Description 单据的全部字段，逗号分隔
     */
    public static String getAllSelectProperties(String formId) {
        return String.join(",", EntityMetadataCache.getDataEntityType(formId).getProperties());
    }
}
