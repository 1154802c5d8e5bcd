/*
 * Implements the bid document lookup on bid_biddocument.
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.basedata.serviceImpl.BidServiceImpl;
import kd.scm.bid.business.bill.IBidDocumentService;

/**
 * @Description 招标文件服务实现
 */
public class BidDocumentServiceImpl extends BidServiceImpl implements IBidDocumentService {

    @Override
    public DynamicObject getBidDocumentByProjectId(Long projectId, String selectFields) {
        // loadSingle with the project filter gives one record. The form is fixed to
        // bid_biddocument whatever app the project belongs to.
        return BusinessDataServiceHelper.loadSingle("bid_biddocument", selectFields,
                new QFilter[] {new QFilter("bidproject", "=", projectId)});
    }
}
