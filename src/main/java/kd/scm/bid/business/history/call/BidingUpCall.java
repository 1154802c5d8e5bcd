/*
 * Copies bidding response records into new online-bid history records marked ishistory=1, along
 * with their per-section detail records, supplier material lines and attachments. call() loads the
 * matching source bids for the configured application and works through them in groups. For each
 * bid it calls makeMainInfo and then makeDetailInfo, which use getSetId, getProjectSetId,
 * makeDetailBaseinfo, copyFileAndNumber, makeSupplierdetail and copyFile. Records are saved inside
 * those helpers and again in batches by call(). The appIdAppName field must be set before call()
 * runs, since it selects the entity names and the supplier fields copied.
 */
package kd.scm.bid.business.history.call;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logging.BizLog;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.schedule.BidScanAllAndExcuteSchedule;
import kd.scm.bid.business.schedule.file.uitl.PageUtil;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.util.BidDynamicObjectUtil;

/**
 * 响应与投标转入在线历史台帐（ishistory=1）
 */
public class BidingUpCall implements Callable
{
    /**
     * 应用标识（bid 或 rebm）
     */
    private String appIdAppName;

    /**
     * Suffix joined to the "ten" or "resp" prefix to name the source entity, e.g. "ten" +
     * "_bidding" gives "ten_bidding".
     */
    public final static String BIDING_TALBE_PREFIX = "_bidding";

    /**
     * Suffix for the new history main entity, e.g. "resp_online_bid"; it is also the bill type
     * stamped on the copied invite attachments.
     */
    public final static String NEW_BIDMAIN_PREFIX = "_online_bid";

    /**
     * Suffix for the new per-section detail entity, e.g. "ten_online_bid_detail"; it is also the
     * bill type stamped on the copied section attachments.
     */
    public final static String NEW_BIDDEFAIL_PREFIX = "_online_bid_detail";

    /**
     * Runs the whole migration for one application and returns null on both exits. isexcuteFlag
     * starts true and turns false when any single record throws; that record is skipped and the
     * loop goes on. After all groups, the task named appIdAppName + "_TenBidingUpdate" is given
     * this flag.
     */
    @Override
    public Object call() throws Exception
    {
        BizLog.log("BidingUpCall start");
        boolean isexcuteFlag = true;
        // Source entities use "ten" for the bid app and "resp" otherwise, while projects below use
        // appIdAppName itself, so "bid" reads ten_bidding and bid_project.
        String tempAppId = "ten";
        QFilter entityIdQFilter = new QFilter("bidproject.entitytypeid", "=", "bid_project");
        // Any value other than "bid", including null, takes the resp and rebm_project path.
        if (!StringUtils.equals(this.appIdAppName, "bid"))
        {
            entityIdQFilter = new QFilter("bidproject.entitytypeid", "=", "rebm_project");
            tempAppId = "resp";
        }
        //过滤状态 X:统配  B：已投标   XX:被撤销
        QFilter billstatusQFilter = new QFilter("billstatus", "in", new String[]{"B", "X", "XX"});
        // Only fid is selected here, so these rows serve just as a key list; each group is loaded
        // again in full further down.
        DynamicObject[] dynamicObjects =
            BusinessDataServiceHelper.load(tempAppId + BidingUpCall.BIDING_TALBE_PREFIX, "fid",
                new QFilter[] {entityIdQFilter, billstatusQFilter});
        if (dynamicObjects == null || dynamicObjects.length == 0)
        {
            // With no matching rows the method returns here, before the schedule state update at
            // the end.
            return null;
        }
        BizLog.log("BidingUpCall dynamicObjects大小:" + dynamicObjects.length);
        // 分批次处理1000条一批
        Map<Integer, List<?>> groupListMap = PageUtil.listPageByDynamicObject(dynamicObjects, 1000);
        for (Map.Entry<Integer, List<?>> listData : groupListMap.entrySet())
        {
            List<DynamicObject> currentList = (List<DynamicObject>)listData.getValue();
            if (currentList == null || currentList.size() <= 0)
            {
                continue;
            }
            // 获取这个批次的数据并加载
            Set<Object> currentIds = currentList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
            Object[] collect = currentIds.toArray();
            // Reload full objects for this group's keys so every field and entry row read by
            // makeMainInfo and makeDetailInfo is present.
            MainEntityType bidMainType = EntityMetadataCache.getDataEntityType(tempAppId + BidingUpCall.BIDING_TALBE_PREFIX);
            DynamicObject[] oldTenBings = BusinessDataServiceHelper.load(collect,bidMainType);
            BizLog.log("BidingUpCall oldTenBings大小:" + oldTenBings.length);
            // 获取这批数据的项目Id
            Object[] bidprojects = Arrays.stream(oldTenBings).map(d -> d.getDynamicObject("bidproject")
                .getPkValue())
                .collect(Collectors.toSet())
                .toArray();
            //查询对应的项目
            bidMainType = EntityMetadataCache.getDataEntityType(this.appIdAppName + "_project");
            // Projects are loaded once per group and keyed by primary key text, so makeMainInfo
            // can find them without a query per record. Bids on the same project share one load
            // because the ids were collected into a set.
            DynamicObject[] bidprojecArr = BusinessDataServiceHelper.load(bidprojects,bidMainType);
            Map<String, DynamicObject> bidprojectMap = Arrays.stream(bidprojecArr).collect(
                    Collectors.toMap(d -> d.getPkValue().toString(),d -> d));

            // 要新增的数据
            List<DynamicObject> newMainData = new ArrayList<>(110);
            List<DynamicObject> newDetailData = new ArrayList<>(110);
            // makeMainInfo must run first, because makeDetailInfo reads the new main record's id,
            // mapped status, bid way, tender reference and audit fields.
            for (DynamicObject oldTenBing : oldTenBings)
            {
                try {
                    DynamicObject newBidingData = makeMainInfo(oldTenBing,tempAppId,bidprojectMap);
                    List<DynamicObject> detailInfoList = makeDetailInfo(newBidingData,oldTenBing,tempAppId);
                    BizLog.log("BidingUpCall detailInfoList大小:" + detailInfoList.size());
                    newMainData.add(newBidingData);
                    newDetailData.addAll(detailInfoList);

                    // Flushes once more than 100 main records are pending. For example, 250
                    // records in a group are saved as 101, then 101, then the remaining 48 after
                    // the loop.
                    if(newMainData.size() > 100){
                        SaveServiceHelper.save(newMainData.toArray(new DynamicObject[0]));
                        SaveServiceHelper.save(newDetailData.toArray(new DynamicObject[0]));
                        BizLog.log("save 100");

                        newMainData.clear();
                        newDetailData.clear();
                    }
                } catch (Throwable e) {
                    String message = e.getMessage();
                    BizLog.log(message);
                    BizLog.log("BidingUpCall error: " + message);
                    // A failing record is only logged; the flag is reported at the end rather than
                    // stopping the run.
                    isexcuteFlag =false;
                }
            }
            // Saves whatever is left after the last flush. The lists are created per group, so
            // nothing carries over into the next group.
            if(newMainData.size() > 0){
                SaveServiceHelper.save(newMainData.toArray(new DynamicObject[0]));
                BizLog.log("save newMainData");
            }
            if(newDetailData.size() > 0){
                SaveServiceHelper.save(newDetailData.toArray(new DynamicObject[0]));
                BizLog.log("save newDetailData");
            }
        }

        // 需要更新该定时任务的状态服务
        new BidScanAllAndExcuteSchedule().updateScheduleState(this.appIdAppName + "_TenBidingUpdate",isexcuteFlag);
        BizLog.log("BidingUpCall end");
        return null;
    }


    /**
     * Builds and saves the history main record for one source bid and copies its invite
     * attachments. appId is the "ten" or "resp" prefix. The caller saves the record again after
     * this returns, and that second save is what stores the audit fields set at the end.
     */
    public DynamicObject makeMainInfo(DynamicObject biding, String appId, Map<String, DynamicObject> bidprojectMap) {
        MainEntityType bidMainType = EntityMetadataCache.getDataEntityType(appId + BidingUpCall.NEW_BIDMAIN_PREFIX);
        DynamicObject bidMainRecord = new DynamicObject(bidMainType);
        // The generated id is kept in a local because the copied invite attachments below are
        // linked to it.
        long genLongId = ID.genLongId();
        bidMainRecord.set("id", Long.valueOf(genLongId));

        //设置ishistory参数,指明当前单据为历史台帐
        bidMainRecord.set("ishistory","1");
        //项目
        DynamicObject bidprojectF7 = biding.getDynamicObject("bidproject");
        DynamicObject bidproject = null;
        bidproject = bidprojectMap.get(bidprojectF7.getPkValue().toString());
        // 批量加载中没有时单独加载
        if (bidproject == null) {
            // A project missing from the group map is loaded on its own, from bid_project for
            // "ten" and from rebm_project for any other prefix.
            if (StringUtils.equals("ten", appId)) {
                bidproject = BusinessDataServiceHelper.loadSingle((bidprojectF7.getPkValue()), "bid_project");
            } else {
                bidproject = BusinessDataServiceHelper.loadSingle((bidprojectF7.getPkValue()), "rebm_project");
            }
        }

        // 供应商(商务中)
        DynamicObject supplier = biding.getDynamicObject("supplier");

        String billstatus = biding.getString("billstatus");
        DynamicObject mytender = biding.getDynamicObject("mytender");
        // 重新加载我的投标
        mytender = BusinessDataServiceHelper.loadSingle(mytender.getPkValue(), appId + "_mytender");
        // Source status A gives B/TENDERED when the tender is TENDERED, otherwise A/PRETENDERED. B
        // or C gives A/PRETENDERED only when the tender is PRETENDERED, otherwise B/TENDERED. X
        // stays X/UNTENDERED, and anything else, such as XX, becomes XX/TENDERED.
        String tenderBillStatus = mytender.getString("tenderstatus");
        // 处理状态
        if (StringUtils.equals(billstatus, "A")) {
            // 已投标
            if (StringUtils.equals(tenderBillStatus, "TENDERED")) {
                // 投标状态改为：已投标
                bidMainRecord.set("billstatus", "B");
                bidMainRecord.set("tenderstatus", "TENDERED");
            } else {
                // 预投标
                bidMainRecord.set("billstatus", "A");
                bidMainRecord.set("tenderstatus", "PRETENDERED");
            }
        } else if (StringUtils.equals(billstatus, "B") || StringUtils.equals(billstatus, "C")) {
            // 已投标
            if (StringUtils.equals(tenderBillStatus, "PRETENDERED")) {
                // 投标状态改为：预投标
                bidMainRecord.set("billstatus", "A");
                bidMainRecord.set("tenderstatus", "PRETENDERED");
            } else {
                // 已投标
                bidMainRecord.set("billstatus", "B");
                bidMainRecord.set("tenderstatus", "TENDERED");
            }
        } else if (StringUtils.equals(billstatus, "X")) {
            // 统配中状态改为保留未投标：直接赋值
            bidMainRecord.set("billstatus", "X");
            bidMainRecord.set("tenderstatus", "UNTENDERED");
        } else {
            // 其他状态已投标
            bidMainRecord.set("billstatus", "XX");
            bidMainRecord.set("tenderstatus", "TENDERED");
        }
        // 项目
        bidMainRecord.set("bidproject", bidprojectF7);
        // 供应商(商务中)
        bidMainRecord.set("supplier", supplier);
        // 我的投标
        DynamicObject dynamicObject =
            BusinessDataServiceHelper.loadSingle(Long.parseLong(mytender.getPkValue().toString()), appId + "_mytender_f7");
        // The mytender field takes the _mytender_f7 form of the same key, loaded separately from
        // the full tender used for statuses and sections.
        bidMainRecord.set("mytender", dynamicObject);
        // 单号
        bidMainRecord.set("billno", biding.get("billno"));
        // 轮次
        bidMainRecord.set("rounds", biding.get("rounds"));
        // 当前轮次
        bidMainRecord.set("listrounds", biding.get("listrounds"));
        // 原单号
        bidMainRecord.set("sourcebillid", biding.get("sourcebillid"));
        // 发布id
        bidMainRecord.set("bidpublishid", biding.get("bidpublishid"));
        // 撤销投标单号
        bidMainRecord.set("revokebidnumber", biding.get("revokebidnumber"));
        // 投标日期
        if (StringUtils.equals(billstatus, "B")) {
            // Source status B takes the tender's modifytime as the bid date; every other status
            // takes its auditdate.
            bidMainRecord.set("biddate", mytender.get("modifytime"));
        } else {
            bidMainRecord.set("biddate", mytender.get("auditdate"));
        }
        // 回复投标方式，投标方式  doctype
        String doctype = bidproject.getString("doctype");
        // Only the BUSSINESS doc type gives an empty backbidway. Any other value, including none,
        // means technical plus business.
        if (StringUtils.equals(doctype, "BUSSINESS")) {
            bidMainRecord.set("backbidway", "");
            // 投标方式
            bidMainRecord.set("backbidtype", "BUSSINESS");
        } else {
            bidMainRecord.set("backbidway", "totaltechnical");
            // 投标方式
            bidMainRecord.set("backbidtype", "TECHANDBUSS");
        }

        StringBuilder sectionNameBuild = new StringBuilder();
        DynamicObjectCollection bidsection = mytender.getDynamicObjectCollection("entry");
        DynamicObjectCollection sectionentry = bidMainRecord.getDynamicObjectCollection("sectionentry");
        boolean enablemultisection = bidproject.getBoolean("enablemultisection");
        // One sectionentry row is added per tender entry row. sectionstatus gets the raw source
        // billstatus, not the mapped one, and the project's enablemultisection is copied to every
        // row.
        for (DynamicObject row : bidsection) {
            String sectionname = row.getString("sectionname");
            sectionNameBuild.append(sectionname).append(';');

            DynamicObject newSectionRow = sectionentry.addNew();
            newSectionRow.set("projectsectionid", row.getDynamicObject("projectsection").getPkValue().toString());
            newSectionRow.set("sectionname", sectionname);
            newSectionRow.set("sectionstatus", billstatus);
            newSectionRow.set("enablemultisection", enablemultisection);
            newSectionRow.set("currentroundflag",true);
        }
        // Drops the trailing separator, so "Lot1;Lot2;" becomes "Lot1;Lot2". This relies on the
        // tender having at least one entry row.
        String substring = sectionNameBuild.substring(0, sectionNameBuild.length() - 1);
        bidMainRecord.set("sectionnamelist", substring);
        // 先保存主单
        SaveServiceHelper.save(new DynamicObject[]{bidMainRecord});
        DynamicObjectCollection entry = mytender.getDynamicObjectCollection("entry");
        // 原单据下附件面板ID
        String attachmentPanel = "";
        // For each tender section, attachments stored on the source bid under panel "attainvite"
        // plus that section's key are copied. All sections land on the single "inviteattachment"
        // panel of the new record.
        for (DynamicObject section : entry) {
            attachmentPanel = String.format("%s%s", "attainvite", section.getPkValue());
            String bosAttachmentProperties = BidDynamicObjectUtil.getAllSelectProperties("bos_attachment");
            final DynamicObject[] attachmentArray = BusinessDataServiceHelper
                .load("bos_attachment", bosAttachmentProperties, new QFilter[]{
                    new QFilter("finterid", "=", biding.getString("id")),
                    new QFilter("fattachmentpanel", "=", attachmentPanel)});
            // 复制附件到新的附件面板
            if (attachmentArray != null && attachmentArray.length > 0) {
                // The copy runs in its own new transaction, which does not include the main record
                // saved above. On failure it is rolled back and the error is rethrown to call(),
                // which skips this record.
                try (final TXHandle h = TX.requiresNew()) {
                    try {
                        List<DynamicObject> copyAttachmentList =
                            copyFile(appId + NEW_BIDMAIN_PREFIX, genLongId, "inviteattachment", attachmentArray);
                        if (copyAttachmentList != null && copyAttachmentList.size() > 0) {
                            SaveServiceHelper.save(copyAttachmentList.toArray(new DynamicObject[0]));
                        }
                    } catch (final Throwable ex) {
                        h.markRollback();
                        throw ex;
                    }
                }
            }
        }
        // These audit fields are set after the first save, so they reach the database only through
        // the later save in call().
        bidMainRecord.set("modifier",biding.get("modifier"));
        bidMainRecord.set("auditdate",biding.get("auditdate"));

        bidMainRecord.set("createtime",biding.get("createtime"));
        bidMainRecord.set("modifytime",biding.get("modifytime"));
        bidMainRecord.set("creator",biding.get("creator"));
        bidMainRecord.set("auditor",biding.get("auditor"));
        return bidMainRecord;
    }


    /**
     * Builds one detail record per entry row of the source bid and returns them in their final
     * state; each record is already saved once inside the loop. A bid with no entry rows gives an
     * empty list.
     */
    public List<DynamicObject> makeDetailInfo(DynamicObject newMainBiding,DynamicObject biding,String appId) {
        //存所有的明细
        List<DynamicObject> newDetailList = new ArrayList();
        DynamicObjectCollection oldBidingEntry = biding.getDynamicObjectCollection("entry");
        if (oldBidingEntry == null || oldBidingEntry.size() == 0) {
            return newDetailList;
        }
        // Both maps are keyed by section name, which is how a source entry row is matched to the
        // tender's section key and project section key. If two rows share a name, the later row
        // wins.
        Map<String, Object> setId = getSetId(biding.getDynamicObject("mytender"), appId);
        Map<String, String> projectSetId = getProjectSetId(biding.getDynamicObject("mytender"), appId);
        for (DynamicObject purSection : oldBidingEntry)
        {
            MainEntityType bidDetailType = EntityMetadataCache.getDataEntityType(appId + BidingUpCall.NEW_BIDDEFAIL_PREFIX);
            DynamicObject bidDetailRecord = new DynamicObject(bidDetailType);
            // 包段基础信息
            makeDetailBaseinfo(bidDetailRecord, newMainBiding, purSection);
            // 先保存包段
            SaveServiceHelper.save(new DynamicObject[] {bidDetailRecord});
            // 处理附件
            Object purtSectionId = setId.get(purSection.getString("sectionname"));
            // purtSectionId is the tender entry key, and it forms the panel names the section
            // attachments are looked up under.
            copyFileAndNumber(bidDetailRecord, biding.getPkValue(), appId, purtSectionId);
            // 处理供应商物料明细
            makeSupplierdetail(bidDetailRecord, purSection);
            bidDetailRecord.set("modifier",newMainBiding.get("modifier"));
            bidDetailRecord.set("auditdate",newMainBiding.get("auditdate"));

            bidDetailRecord.set("createtime",newMainBiding.get("createtime"));
            bidDetailRecord.set("modifytime",newMainBiding.get("modifytime"));
            bidDetailRecord.set("creator",newMainBiding.get("creator"));
            bidDetailRecord.set("auditor",newMainBiding.get("auditor"));
            // 包件单据编号
            bidDetailRecord.set("billno", bidDetailRecord.get("id").toString());
            bidDetailRecord.set("bidproject",newMainBiding.get("bidproject"));
            // 在线标书id
            bidDetailRecord.set("onlinebidid", newMainBiding.getPkValue());
            // 我的标书id
            bidDetailRecord.set("mytenderid", newMainBiding.getDynamicObject("mytender").getPkValue());
            // 项目包段
            String projectSetIdStr = projectSetId.get(purSection.getString("sectionname"));
            // A section name absent from the tender leaves this value null.
            bidDetailRecord.set("projectsectionid", projectSetIdStr);

            newDetailList.add(bidDetailRecord);
        }
        return newDetailList;
    }


    /**
     * 根据我的投标获取标书包段id
     *
     * @param mytender 我的投标
     */
    public Map<String, Object> getSetId(DynamicObject mytender, String appId)
    {
        // 重新加载我的投标
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(mytender.getPkValue(), appId + "_mytender");
        // Maps each tender entry row's section name to that row's own key; a row "Lot1" with key
        // 42 gives "Lot1" → "42". The tender is reloaded by key so its entry rows are present.
        Map<String, Object> setNameAndId = new HashMap<String, Object>(16);
        DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entry");
        for (DynamicObject row : entry)
        {
            String sectionname = row.getString("sectionname");
            String pk = row.getPkValue().toString();
            setNameAndId.put(sectionname, pk);
        }
        return setNameAndId;
    }

    /**
     * 根据我的投标获取项目包段id
     *
     * @param mytender 我的投标
     */
    public Map<String, String> getProjectSetId(DynamicObject mytender, String appId)
    {
        // 重新加载我的投标
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(mytender.getPkValue(), appId + "_mytender");
        // Same walk as getSetId, but the value is the key of the row's projectsection reference
        // rather than the row key.
        Map<String, String> setNameAndId = new HashMap<String, String>(16);
        DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entry");
        for (DynamicObject row : entry)
        {
            String sectionname = row.getString("sectionname");
            String pk = row.getDynamicObject("projectsection").getPkValue().toString();
            setNameAndId.put(sectionname, pk);
        }
        return setNameAndId;
    }


    /**
     * 处理明细基础信息
     */
    public void makeDetailBaseinfo(DynamicObject bidDetailRecord, DynamicObject newMainBiding,
        DynamicObject purSection)
    {
        // Gives the detail record a fresh id first. makeDetailInfo saves the record right after
        // this and uses the id for billno and for the attachment links.
        long longId = ID.genLongId();
        bidDetailRecord.set("id", Long.valueOf(longId));
        // 投标状态
        bidDetailRecord.set("billstatus", newMainBiding.get("billstatus"));
        // 包段名称
        bidDetailRecord.set("sectionname", purSection.getString("sectionname"));
        // 本次投标报价
        bidDetailRecord.set("tenderprice", purSection.get("tenderprice"));
        // 含税价(币)
        bidDetailRecord.set("pricevat", purSection.get("pricevat"));
        // 税额(币)
        bidDetailRecord.set("tax", purSection.get("tax"));
        // 不含税标书价格(币)
        bidDetailRecord.set("notaxtenderprice", purSection.get("notaxtenderprice"));
        // 税率
        bidDetailRecord.set("rate", purSection.get("rate"));
        // 工程经理
        bidDetailRecord.set("projectmanage", purSection.get("projectmanage"));
        // 工期
        bidDetailRecord.set("workday", purSection.get("workday"));
        // 包件投标状态
        bidDetailRecord.set("sectionstatus", newMainBiding.get("tenderstatus"));
        // 投标方式
        bidDetailRecord.set("backbidway", newMainBiding.get("backbidway"));
        // 投标方式
        bidDetailRecord.set("backbidtype", newMainBiding.get("backbidtype"));
        // 不投标原因
        bidDetailRecord.set("illustration", purSection.get("tenderstate"));
    }


    /**
     * 复制附件
     *
     * @param bidDetailRecord 标书包件
     * @param bidingPk 响应与投标id
     * @param sectionId 标书包段id
     */
    public void copyFileAndNumber(DynamicObject bidDetailRecord, Object bidingPk, String appId, Object sectionId)
    {
        // Copies the three attachment groups of one section in a single new transaction. Panels
        // "attatech", "attacommerce" and "attaother" followed by sectionId on the source bid
        // become "techattachment", "busattachment" and "otherattachment" on the detail record. Any
        // failure rolls all three back and is rethrown.
        try (final TXHandle h = TX.requiresNew())
        {
            try
            {
                // 复制附件到新的附件面板
                // 标书包段id
                Long bidDetailRecordId = bidDetailRecord.getLong("id");
                String formId = appId + BidingUpCall.NEW_BIDDEFAIL_PREFIX;
                String bosAttachmentProperties = BidDynamicObjectUtil.getAllSelectProperties("bos_attachment");
                //技术标书id复制
                DynamicObject[] techAttachmentArray =
                    BusinessDataServiceHelper.load("bos_attachment", bosAttachmentProperties, new QFilter[]{
                        new QFilter("finterid", "=", String.valueOf(bidingPk)),
                        new QFilter("fattachmentpanel", "=", String.format("%s%s", "attatech", sectionId))});
                if (techAttachmentArray != null && techAttachmentArray.length > 0)
                {
                    List<DynamicObject> copyTechAttachmentList = copyFile(formId, bidDetailRecordId, "techattachment",
                        techAttachmentArray);
                    if (copyTechAttachmentList != null && copyTechAttachmentList.size() > 0)
                    {
                        SaveServiceHelper.save(copyTechAttachmentList.toArray(new DynamicObject[0]));
                    }
                }
                //商务标书id复制
                DynamicObject[] comAttachmentArray =
                        BusinessDataServiceHelper.load("bos_attachment", bosAttachmentProperties, new QFilter[]{
                                new QFilter("finterid", "=", String.valueOf(bidingPk)),
                                new QFilter("fattachmentpanel", "=", String.format("%s%s", "attacommerce", sectionId))});
                if (comAttachmentArray != null && comAttachmentArray.length > 0)
                {
                    List<DynamicObject> copyComAttachmentList = copyFile(formId, bidDetailRecordId, "busattachment",
                            comAttachmentArray);
                    if (copyComAttachmentList != null && copyComAttachmentList.size() > 0)
                    {
                        SaveServiceHelper.save(copyComAttachmentList.toArray(new DynamicObject[0]));
                    }
                }
                //其他标书id复制
                DynamicObject[] otherAttachmentArray =
                        BusinessDataServiceHelper.load("bos_attachment", bosAttachmentProperties, new QFilter[]{
                                new QFilter("finterid", "=", String.valueOf(bidingPk)),
                                new QFilter("fattachmentpanel", "=", String.format("%s%s", "attaother", sectionId))});
                if (otherAttachmentArray != null && otherAttachmentArray.length > 0)
                {
                    List<DynamicObject> copyOtherAttachmentList = copyFile(formId, bidDetailRecordId, "otherattachment",
                            otherAttachmentArray);
                    if (copyOtherAttachmentList != null && copyOtherAttachmentList.size() > 0)
                    {
                        SaveServiceHelper.save(copyOtherAttachmentList.toArray(new DynamicObject[0]));
                    }
                }
            }
            catch (final Throwable ex)
            {
                h.markRollback();
                throw ex;
            }
        }
    }

    /*
     * 根据此人的投标ID和项目ID，查询出名称。
     */
    private List<Map<String, String>> getIdAndName(Long myTenderId, Object projectId, String appId)
    {
        // Lists the tender's sections except those with status UNINVITED. Each entry is a map of
        // row id, project section id, the project's enablemultisection flag as text and, when
        // found, the section name. Only appId "bid" or "rebm" loads a tender; any other value
        // leaves it null and gives an empty list, though the project is still loaded.
        DynamicObject myTender = null;
        if ("bid".equals(appId))
        {
            myTender = BusinessDataServiceHelper.loadSingle(myTenderId, "ten_mytender",
                "bidproject,entry,entry.projectsection,entry.sectionstatus");
        }
        else if ("rebm".equals(appId))
        {
            myTender = BusinessDataServiceHelper.loadSingle(myTenderId, "resp_mytender",
                "bidproject,entry,entry.projectsection,entry.sectionstatus");
        }

        // 判断是否开始多包段
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(projectId,
            FormTypeConstants.getFormConstant("project", getClass()), "enablemultisection");
        Boolean enableMultiSection = bidProject.getBoolean("enablemultisection");

        List<Map<String, String>> list = new ArrayList(100);
        if (myTender != null)
        {
            DynamicObjectCollection entryColll = myTender.getDynamicObjectCollection("entry");
            Set<String> set = new HashSet(100);
            for (int i = 0; i < entryColll.size(); i++)
            {
                Object projectSectionId = entryColll.get(i).get("projectsection_id");
                set.add(projectSectionId.toString());
            }
            // Section names are fetched in one query for all distinct project section ids, then
            // matched to rows by key text below.
            QFilter filter = new QFilter("id", "in", set);
            DynamicObject[] projectSection = null;
            if ("bid".equals(appId))
            {
                projectSection =
                    BusinessDataServiceHelper.load("ten_projectsection_f7", "sectionname", new QFilter[] {filter});
            }
            else if ("rebm".equals(appId))
            {
                projectSection =
                    BusinessDataServiceHelper.load("resp_projectsection_f7", "sectionname", new QFilter[] {filter});
            }
            for (int i = 0; i < entryColll.size(); i++)
            {
                DynamicObject entry = entryColll.get(i);
                Object projectSectionId = entry.get("projectsection_id");
                String tempProjectSectionId = projectSectionId.toString();
                Object sectionStatus = entry.get("sectionstatus");
                // 包段ID
                String pk = entry.getPkValue().toString();
                // 状态不为未受邀
                if (!sectionStatus.equals("UNINVITED"))
                {
                    Map<String, String> map = new HashMap<>();
                    map.put("id", pk);
                    map.put("projectSectionId", tempProjectSectionId);
                    map.put("enablemultisection", enableMultiSection.toString());

                    if (projectSection != null)
                    {
                        int length = projectSection.length;
                        for (int j = 0; j < length; j++)
                        {
                            // A row whose project section is not among the loaded ones keeps a map
                            // without a "name" entry.
                            if ((projectSection[j].getPkValue().toString()).equals(tempProjectSectionId))
                            {
                                map.put("name", projectSection[j].getString("sectionname"));
                            }
                        }
                    }
                    list.add(map);
                }
            }
        }
        return list;
    }


    /**
     * 处理供应商物料明细
     */
    public void makeSupplierdetail(DynamicObject bidDetailRecord,DynamicObject purSection){
        //供应商物料明细
        DynamicObjectCollection supplierdetail = purSection.getDynamicObjectCollection("supplierdetail");
        // Appends one supplier detail row per source row, copying quantities, prices, tax and cost
        // fields. resourceitem is copied only when appIdAppName is not "bid", so the result
        // depends on the field set before call().
        DynamicObjectCollection newSupplierdetail = bidDetailRecord.getDynamicObjectCollection("supplierdetail");
        for (DynamicObject oldDetail: supplierdetail) {
            DynamicObject addNew = newSupplierdetail.addNew();
            //材料工料
            addNew.set("purentrycontent",oldDetail.get("purentrycontent"));
            //采购条目课题
            addNew.set("purentryproject",oldDetail.get("purentryproject"));
            //服务项目
            if (!StringUtils.equals(this.appIdAppName,"bid")){
                addNew.set("resourceitem",oldDetail.get("resourceitem"));
            }
            //采购物料
            addNew.set("materialid",oldDetail.get("materialid"));
            //物料描述
            addNew.set("materialdes",oldDetail.get("materialdes"));
            //数量
            addNew.set("qty",oldDetail.get("qty"));
            //含税单价
            addNew.set("inclutaxprice",oldDetail.get("inclutaxprice"));
            //含税金额
            addNew.set("inclutaxamount",oldDetail.get("inclutaxamount"));
            //税率
            addNew.set("bd_taxrate",oldDetail.get("bd_taxrate"));
            //税率(%)
            addNew.set("taxrate",oldDetail.get("taxrate"));
            //税额
            addNew.set("taxamount",oldDetail.get("taxamount"));
            //不含税金额
            addNew.set("excepttaxamount",oldDetail.get("excepttaxamount"));
            //成本率
            addNew.set("costrate",oldDetail.get("costrate"));
        }
    }

    public String getAppIdAppName()
    {
        return appIdAppName;
    }

    /**
     * Must be called before call(); "bid" selects the ten and bid_project path, and any other
     * value selects resp and rebm_project.
     */
    public void setAppIdAppName(String appIdAppName)
    {
        this.appIdAppName = appIdAppName;
    }

    /**
     * 复制附件
     *
     * @param formId 单据id
     * @param pkId 主键id
     * @param attachKey 附件对应字段
     * @param attachmentArray 要复制的附件
     * @return 复制出的附件
     */
    public List<DynamicObject> copyFile(String formId, Long pkId, String attachKey,
        DynamicObject[] attachmentArray)
    {

        // Builds one new bos_attachment per input, copying all fields and then replacing id, bill
        // type, owner key and panel, so the copy belongs to the new record. Nothing is saved here,
        // and an empty array gives an empty list.
        List<DynamicObject> attachmentList = new ArrayList<>(10);
        // 复制原附件
        DynamicObject newAttachment = null;
        for (DynamicObject attach : attachmentArray)
        {
            newAttachment = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            DynamicObjectUtils.copy(attach, newAttachment);
            // 新附件id
            newAttachment.set("id", ID.genLongId());
            // 设置单据id
            newAttachment.set("fbilltype", formId);
            // 设置单据主键值
            newAttachment.set("finterid", pkId);
            // 设置附件控件的标识
            newAttachment.set("fattachmentpanel", attachKey);
            attachmentList.add(newAttachment);
        }
        return attachmentList;

    }

}
