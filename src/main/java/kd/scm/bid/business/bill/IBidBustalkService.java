/*
 * Declares bustalk lookups: one record by its id, and all records of a bid project in a
 * caller-given order.
 */
package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * @Description 伴随商务服务
 */
public interface IBidBustalkService {

    DynamicObject getBustalkById(Long id);

    DynamicObjectCollection findBustalkByBidprojectId(Long bidProjectId, String orderBy);
}
