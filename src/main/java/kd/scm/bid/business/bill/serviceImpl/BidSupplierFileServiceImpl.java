/*
 * Implements the supplier file lookup on bid_supplier_file.
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.basedata.serviceImpl.BidServiceImpl;
import kd.scm.bid.business.bill.IBidSupplierFileService;

/**
 * @Description 供应商文件服务实现
 */
public class BidSupplierFileServiceImpl extends BidServiceImpl implements IBidSupplierFileService {

    @Override
    public DynamicObject getOneFileRecordByIds(Object supplierId, Object sectionId, String type, String selectFields) {
        // All three filters must hold together. The supplier and section ids are typed Object and
        // go into the filters unchanged, and only selectFields come back.
        return QueryServiceHelper.queryOne("bid_supplier_file", selectFields, new QFilter[] {
                new QFilter("supplierid", "=", supplierId), new QFilter("sectionid", "=", sectionId),
                new QFilter("type", "=", type)});
    }
}
