/*
 * Reports whether a bid project's bidmode field holds the public-bidding code; comparing from the
 * constant makes a null bidmode give false.
 */
package kd.scm.bid.formplugin.bill.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 招标方式
 */
public class BidModeHelper {

    /** 公开招标的招标方式（项目 bidmode） */
    public static final String PUBLIC_BIDDING = "PUBLIC";

    public static boolean isPublicBidding(DynamicObject bidProject) {
        return PUBLIC_BIDDING.equals(bidProject.getString("bidmode"));
    }
}
