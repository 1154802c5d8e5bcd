/*
 * Declares the lookup of one supplier file record by supplier, section and type.
 */
package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 供应商文件服务
 */
public interface IBidSupplierFileService {

    DynamicObject getOneFileRecordByIds(Object supplierId, Object sectionId, String type, String selectFields);
}
