/*
 * Declares the lookup of a project's supplier invitation with chosen fields.
 */
package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 供应商名单服务
 */
public interface ISupplierInvitationService {

    DynamicObject getSupplierInvitationByProjectId(Long projectId, String selectFields);
}
