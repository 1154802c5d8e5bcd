/*
 * Declares the lookup of a project's bid document with chosen fields.
 */
package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 招标文件服务
 */
public interface IBidDocumentService {

    DynamicObject getBidDocumentByProjectId(Long projectId, String selectFields);
}
