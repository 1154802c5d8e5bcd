/*
 * Declares reads of a bid project: the material rows of one named section, and the whole project
 * by id.
 */
package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * @Description 投标项目服务
 */
public interface IBidProjectService {

    DynamicObjectCollection getMaDetailCollectionByProjectAndSec(DynamicObject bidProject, String sectionName);

    DynamicObject getBidProjectAllById(Long projectId);
}
