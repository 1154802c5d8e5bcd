/*
 * Works out the round number of a new opening bill.
 */
package kd.scm.bid.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 开标工具
 */
public class BidOpenUtil {

    /**
     * @Description 本单据开标的轮次：项目已有的同开标类型开标单数加一
     */
    public static int getOpenRounds(Long projectId, String appId, String openType) {
        // Counts the project's existing app_bidopen bills of that opentype and adds one. No
        // earlier bill gives 1, and two earlier bills give 3.
        return QueryServiceHelper.query(appId + "_bidopen", "id", new QFilter[] {
                new QFilter("bidproject", "=", projectId), new QFilter("opentype", "=", openType)}).size() + 1;
    }
}
