/*
 * Implements the invitation lookup on bid_supplierinvitation.
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.basedata.serviceImpl.BidServiceImpl;
import kd.scm.bid.business.bill.ISupplierInvitationService;

/**
 * @Description 供应商名单服务实现
 */
public class SupplierInvitationServiceImpl extends BidServiceImpl implements ISupplierInvitationService {

    @Override
    public DynamicObject getSupplierInvitationByProjectId(Long projectId, String selectFields) {
        // Returns one record for the project through loadSingle, carrying only selectFields. The
        // form is the bid app's whatever app the project belongs to.
        return BusinessDataServiceHelper.loadSingle("bid_supplierinvitation", selectFields,
                new QFilter[] {new QFilter("bidproject", "=", projectId)});
    }
}
