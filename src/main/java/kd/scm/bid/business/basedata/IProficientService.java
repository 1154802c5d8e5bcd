/*
 * Declares the evaluation-expert service: listing experts by ids, reading one expert through its
 * F7 form, and unlinking an expert from a project.
 */
package kd.scm.bid.business.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * @Description 评标专家服务
 */
public interface IProficientService {

    DynamicObjectCollection listProficients(Long[] ids, String fields);

    DynamicObject getProficient_f7(Long id, String fields);

    void deleteProficientProByField(Long proficientId, DynamicObject bidProject);
}
