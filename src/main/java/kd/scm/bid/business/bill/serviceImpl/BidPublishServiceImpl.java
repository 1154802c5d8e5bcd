/*
 * Implements the publish lookup on bid_bidpublish.
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.basedata.serviceImpl.BidServiceImpl;
import kd.scm.bid.business.bill.IBidPublishService;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * @Description 公告发布服务实现
 */
public class BidPublishServiceImpl extends BidServiceImpl implements IBidPublishService {

    /**
     * @Description 项目最早的未作废公告
     */
    @Override
    public DynamicObject getBidPublishByProjectId(Long projectId, String selectFields) {
        // Leaves out publishes whose billstatus is X (INVALID) and sorts by createtime ascending.
        // Of two valid publishes, the one created first ends up at index 0.
        DynamicObject[] publishes = BusinessDataServiceHelper.load("bid_bidpublish", selectFields,
                new QFilter("bidproject", "=", projectId).and("billstatus", "!=", BillStatusEnum.INVALID.getVal())
                        .toArray(), "createtime asc");
        // A project with no valid publish gives null, so callers must check.
        return publishes.length == 0 ? null : publishes[0];
    }
}
