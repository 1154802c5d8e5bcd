/*
 * Keeps one bid_schedulestate record per task number, holding its last success flag and time.
 */
package kd.scm.bid.business.schedule;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 定时任务的执行状态
 */
public class BidScanAllAndExcuteSchedule {

    /**
     * @Description 保存任务的执行状态（bid_schedulestate，按 number 一条）
     * @param name 任务标识
     * @param success 是否成功
     */
    public void updateScheduleState(String name, boolean success) {
        DynamicObject state = BusinessDataServiceHelper.loadSingle("bid_schedulestate", "id,number,success",
                new QFilter[] {new QFilter("number", "=", name)});
        // A name's first run finds no record, so a new one is made with that number. Later runs
        // update that record, which leaves one record per name.
        if (state == null) {
            state = BusinessDataServiceHelper.newDynamicObject("bid_schedulestate");
            state.set("number", name);
        }
        state.set("success", success);
        // modifytime is set to now on every call, whether the run succeeded or failed.
        state.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {state});
    }
}
