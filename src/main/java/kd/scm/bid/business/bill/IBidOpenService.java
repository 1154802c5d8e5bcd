/*
 * Declares the bid-open service. It covers creating the opening bill from a project's earlier
 * step, loading it by project, id or app, and saving it. It also covers upkeep of its files,
 * experts and re-tender updates.
 */
package kd.scm.bid.business.bill;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.bid.common.enums.BidStepEnum;

/**
 * @Description 开标服务
 */
public interface IBidOpenService {

    /**
     * @Description 由上一步骤生成本单据；开标单的生成写在实现类中，这里不做任何事
     * @param bidProject 投标项目单据
     * @param lastStep 上一步骤
     */
    default void createByLastStep(DynamicObject bidProject, BidStepEnum lastStep) {
    }

    /**
     * The form that takes params is abstract, unlike the empty two-argument default, so every
     * implementation must supply it.
     */
    void createByLastStep(DynamicObject bidProject, Map<String, Object> params, BidStepEnum lastStep);

    DynamicObjectCollection listProficientsByIds(Long[] ids);

    DynamicObject getBidOpenByProjectId(Long projectId);

    DynamicObject getProficientF7ById(Long id);

    /**
     * saveBidOpen likewise comes in two forms, one without and one with a params map.
     */
    void saveBidOpen(Long projectId, boolean isTenNew);

    void saveBidOpen(Long projectId, Map<String, Object> params, boolean isTenNew);

    DynamicObject getBidOpenById(Long id);

    DynamicObject getBidOpenByIdAndType(Long id, String appId);

    DynamicObject getBidOpenById(Long id, String selectedFields);

    DynamicObject getAllBidOpenById(Long id);

    String getFormId();

    void updateFileNumber(Long id, Long sectionId, Long supplierId, String clickFieldName, int size);

    void deleteUselessFile(Long id, Boolean enable);

    void invalidProficients(Long projectId);

    void updateBidOpenByReTender(long bidOpenId, long bidPublishId, long bidProjectId);
}
