/*
 * Steps a bid opening can follow. The example passes BidPublish.
 */
package kd.scm.bid.common.enums;

/**
 * @Description 开标单的上一步骤：投标项目、供应商名单、公告发布
 */
public enum BidStepEnum {
    BidProject, SupplierInvitation, BidPublish
}
