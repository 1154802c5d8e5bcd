/*
 * Implements project reads: section materials from a project already in memory, and a full load of
 * bid_project by id.
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.basedata.serviceImpl.BidServiceImpl;
import kd.scm.bid.business.bill.IBidProjectService;

/**
 * @Description 投标项目服务实现
 */
public class BidProjectServiceImpl extends BidServiceImpl implements IBidProjectService {

    /**
     * @Description 项目标段（bidsection）下的物料明细（projectentry）；无此标段时为空
     */
    @Override
    public DynamicObjectCollection getMaDetailCollectionByProjectAndSec(DynamicObject bidProject, String sectionName) {
        // Sections are matched by sectionname with StringUtils.equals, and the first match wins.
        // Asking a project with S1 and S2 for S2 returns the projectentry rows of S2.
        DynamicObjectCollection sections = bidProject.getDynamicObjectCollection("bidsection");
        for (DynamicObject section : sections) {
            if (StringUtils.equals(section.getString("sectionname"), sectionName)) {
                return section.getDynamicObjectCollection("projectentry");
            }
        }
        // With no match, callers get an empty collection whose parent is the project, not null.
        return new DynamicObjectCollection(sections.getDynamicObjectType(), bidProject);
    }

    @Override
    public DynamicObject getBidProjectAllById(Long projectId) {
        // Loads every field of the bid_project record with this primary key.
        return BusinessDataServiceHelper.loadSingle(projectId, "bid_project");
    }
}
