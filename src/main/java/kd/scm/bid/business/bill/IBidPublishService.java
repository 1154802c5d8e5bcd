/*
 * Declares the lookup of a project's publish bill with chosen fields.
 */
package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 公告发布服务
 */
public interface IBidPublishService {

    DynamicObject getBidPublishByProjectId(Long projectId, String selectFields);
}
