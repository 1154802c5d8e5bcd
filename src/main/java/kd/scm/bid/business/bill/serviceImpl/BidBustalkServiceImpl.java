/*
 * Implements the bustalk lookups on the bid_bustalk form.
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.basedata.serviceImpl.BidServiceImpl;
import kd.scm.bid.business.bill.IBidBustalkService;

/**
 * @Description 伴随商务服务实现
 */
public class BidBustalkServiceImpl extends BidServiceImpl implements IBidBustalkService {

    @Override
    public DynamicObject getBustalkById(Long id) {
        // Loads the full bustalk record by primary key through the business data service.
        return BusinessDataServiceHelper.loadSingle(id, "bid_bustalk");
    }

    @Override
    public DynamicObjectCollection findBustalkByBidprojectId(Long bidProjectId, String orderBy) {
        // Returns only id, billstatus and is_again_bidding for each bustalk of the project.
        // orderBy is passed through unchanged as the sort clause.
        return QueryServiceHelper.query("bid_bustalk", "id,billstatus,is_again_bidding",
                new QFilter[] {new QFilter("bidproject", "=", bidProjectId)}, orderBy);
    }
}
