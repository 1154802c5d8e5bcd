/*
 * Implements the expert service with one platform call per method: queries on bid_proficient and
 * bid_proficient_f7 by id, and a delete of bid_proficientpro records.
 */
package kd.scm.bid.business.basedata.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.bid.business.basedata.IProficientService;

/**
 * @Description 评标专家服务实现
 */
public class ProficientServiceImpl extends BidServiceImpl implements IProficientService {

    @Override
    public DynamicObjectCollection listProficients(Long[] ids, String fields) {
        // Returns one row per id found in the in-list, with only the given comma-separated fields.
        // Ids that have no record add nothing.
        return QueryServiceHelper.query("bid_proficient", fields, new QFilter[] {new QFilter("id", "in", ids)});
    }

    @Override
    public DynamicObject getProficient_f7(Long id, String fields) {
        // Queries the F7 form for a single row matching the id, carrying only the requested
        // fields.
        return QueryServiceHelper.queryOne("bid_proficient_f7", fields, new QFilter[] {new QFilter("id", "=", id)});
    }

    /**
     * @Description 解除专家与项目的关联（专家项目记录 bid_proficientpro）
     */
    @Override
    public void deleteProficientProByField(Long proficientId, DynamicObject bidProject) {
        // Both filters apply together, so only this expert's links to this project are deleted.
        // bidProject must not be null, because its key is read.
        DeleteServiceHelper.delete("bid_proficientpro", new QFilter[] {new QFilter("proficient", "=", proficientId),
                new QFilter("bidproject", "=", bidProject.getPkValue())});
    }
}
