/*
 * Builds and maintains bid-opening bills for a bid project, using the "bid_" or "rebm_" form
 * family chosen by the prefix of the project's entitytypeid. saveBidOpen reads sections and
 * suppliers from the publish notice, the supplier invitation or the project itself. It builds one
 * bill, or a business and a technical pair, and saves them after setSourceBillData has linked the
 * newest invalidated bill of the same open type. That carry-over runs through setTenInfo: header,
 * experts and evaluation items first, then previous prices, attachments and detail rows per
 * tendered supplier. Clarification and accompanying-business (bustalk) overrides come next, and
 * bottom-price sections last. Bustalk and clarification bills are stamped is_again_bidding "1"
 * once applied, so each is used by one opening only. Other members load bills, prune supplier file
 * records, disable experts, send to-do messages and append suppliers after a re-tender.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.IProficientService;
import kd.scm.bid.business.basedata.serviceImpl.BidServiceImpl;
import kd.scm.bid.business.basedata.serviceImpl.ProficientServiceImpl;
import kd.scm.bid.business.bill.IBidBustalkService;
import kd.scm.bid.business.bill.IBidDocumentService;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.IBidPublishService;
import kd.scm.bid.business.bill.IBidSupplierFileService;
import kd.scm.bid.business.bill.ISupplierInvitationService;
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.business.helper.EntityTypeHelper;
import kd.scm.bid.business.util.BidProjectChgCreatorUtils;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidEvalMethodEnum;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.ClarifyStatusEnum;
import kd.scm.bid.common.util.BidOpenUtil;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.common.util.MessageChannelUtil;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.bill.helper.BidModeHelper;

/**
* @Description 开标实现类
*/
public class BidOpenServiceImpl extends  BidServiceImpl implements IBidOpenService{

    // 日志 logger
    private static final Log logger = LogFactory.getLog(BidOpenServiceImpl.class);
    /**
     * Loads bustalk bills for the "bid" app in setBusPriceNew and setBusPrice; "rebm" bustalk
     * bills are loaded straight from the rebm_bustalk form instead.
     */
    protected IBidBustalkService bidBustalkService = new BidBustalkServiceImpl();

    /**
     * Field list for loading a supplier-invitation bill in saveBidOpen: section names and seq,
     * supplier rows with contact, phone, invitation status and deposit, plus org and bidproject
     * for the new bill's header.
     */
    private final static String selectSectionString = "bidmode,bidsection,bidsection.seq,bidsection.sectionname,supplierentry,supplierentry.supplier,supplierentry.suppliercontact,supplierentry.contactphone,supplierentry.suppliercomment,supplierentry.supplierstatistic,supplierentry.invitationstatus,supplierentry.seq, supplierentry.suppliersecdeposit,org,entitytypeid,bidproject";

    /**
     * Supplies expert rows for the list and F7 lookups and disables experts in invalidProficients.
     */
    private IProficientService proficientService = new ProficientServiceImpl();

    /**
     * Provides the material detail rows of a project section; saveBidOpen and
     * updateBidOpenByReTender copy them into supplier quotation details.
     */
    private IBidProjectService bidProjectService = new BidProjectServiceImpl();

    /**
     * Finds the publish notice of a project when saveBidOpen takes sections, suppliers and the
     * opening deadline from it.
     */
    private IBidPublishService bidPublishService = new BidPublishServiceImpl();

    /**
     * Read only when the publish notice carries no evaluation feature and the project has a bid
     * document.
     */
    private IBidDocumentService bidDocumentService = new BidDocumentServiceImpl();
    
    /**
     * Finds the supplier-invitation bill whose id saveBidOpen uses as the source key when the
     * project has no publish notice.
     */
    private ISupplierInvitationService supplierInvitation = new SupplierInvitationServiceImpl();
    

    /**
     * Used by deleteUselessFile to find the supplier file record of each of the four file types
     * kept for a section and supplier.
     */
    private  IBidSupplierFileService fileService= new BidSupplierFileServiceImpl();

    public IBidSupplierFileService bidSupplierFileService =  new BidSupplierFileServiceImpl();

    private final static String[] ATTACH_FEILD_ID =
            {"attatech", "attacommerce", "attainvite", "attaother"};

    /**
     * @Description 通过ids查询评标专家列表
     * @param ids
     * @return kd.bos.dataentity.entity.DynamicObjectCollection
     */
    @Override
    public DynamicObjectCollection listProficientsByIds(Long[] ids) {
        // Same projection as getProficientF7ById, so list and single-expert lookups return the
        // same columns.
        String fields = "id,name,sex,type,majortypenames,telephone";
        return proficientService.listProficients(ids, fields);
    }

    /**
     * @Description 根据项目id获得开标对象
     * @param projectId
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    @Override
    public DynamicObject getBidOpenByProjectId(Long projectId) {
        // Ignores bills in status "XX". The query has no ordering, so when a business and a
        // technical bill are both active, either one may come back.
        QFilter qFilter = new QFilter("bidproject.id", "=", projectId).and(new QFilter("billstatus", "!=", "XX"));
        DynamicObject bidOpen = QueryServiceHelper.queryOne("bid_bidopen",
                "id", new QFilter[]{qFilter});
        if (bidOpen == null) {
            return null;
        }
        // The query above returns only the id; this second load fetches the full bill with all its
        // entries. A bill deleted in between gives null.
        bidOpen = BusinessDataServiceHelper.loadSingle(bidOpen.getLong("id"),
                "bid_bidopen");
        if (bidOpen == null) {
            return null;
        }

        return bidOpen;
    }

    /**
     * @Description 不存在有效开标单时生成开标单
     * @param bidProject 投标项目单据
     * @param lastStep 上一步骤
     */
    @Override
    public void createByLastStep(DynamicObject bidProject, Map<String, Object> params, BidStepEnum lastStep) {
        // Runs the interface's default handling first, then creates a bill only if the project has
        // none outside status "XX". Repeated calls therefore add no duplicates.
        IBidOpenService.super.createByLastStep(bidProject, lastStep);
        boolean isTenNew = false;

        // Only billstatus is loaded, because the result is used just to test existence.
        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle("bid_bidopen",
                "billstatus", new QFilter[] {
                        new QFilter("bidproject.id", "=", bidProject.getPkValue()),
                        new QFilter("billstatus", "!=", "XX")
                });
        if (bidOpen == null) {
            // Passing params on lets an "isInvalid" entry switch saveBidOpen to the re-open
            // deadline and to tender states taken from my-tender records.
            saveBidOpen(Long.valueOf(bidProject.getLong("id")), params, isTenNew);
        }
    }

    /**
     * @Description 不存在有效开标单时生成开标单
     * @param bidProject 投标项目单据
     * @param lastStep 上一步骤
     */
    @Override
    public void createByLastStep(DynamicObject bidProject, BidStepEnum lastStep) {
        // Same as the overload above, but with no params, so the normal deadline and the tender
        // states of the source bill rows are used.
        IBidOpenService.super.createByLastStep(bidProject, lastStep);
        boolean isTenNew = false;

        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle("bid_bidopen",
                "billstatus", new QFilter[] {
                        new QFilter("bidproject.id", "=", bidProject.getPkValue()),
                        new QFilter("billstatus", "!=", "XX")
                });
        if (bidOpen == null) {
            // isTenNew is false here, so quotation detail rows are generated for every copied
            // supplier.
            saveBidOpen(Long.valueOf(bidProject.getLong("id")), null, isTenNew);
        }
    }

    /**
     * @Description 根据id查询评标专家F7字段
     * @param id
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    @Override
    public DynamicObject getProficientF7ById(Long id) {
        // Uses the same field list as listProficientsByIds so both lookups return the same expert
        // columns.
        String fields = "id,name,sex,type,majortypenames,telephone";
        return proficientService.getProficient_f7(id, fields);
    }

    @Override
    public void saveBidOpen(Long projectId, boolean isTenNew) {
        // Null params means the publish notice's normal bidopendeadline is used, and tender states
        // come from the source bill rows.
        saveBidOpen(projectId, null, isTenNew);
    }
    /**
     * @Description 根据投标项目生成开标单
     * @param projectId 投标项目id
     * @param isTenNew 为true时不生成供应商报价明细
     */
    @SuppressWarnings("unchecked")
    @Override
    public void saveBidOpen(Long projectId, Map<String, Object> params, boolean isTenNew) {
        // 2、获取数据
        // 2.1 获取投标项目
        boolean isProject = false;
        // pk is the id of the source bill (publish notice, invitation or project) that supplies
        // sections and suppliers. isProject records that the project itself is the source.
        Long pk = null;
        Object bidOpenDate = null;
        Long evaluateDecideWay = null;
        String bidEvalMethod = null;
        // Only entitytypeid is loaded first, to learn the app. The full project is then reloaded
        // from the form of that app.
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(projectId, "bid_project", "entitytypeid");
        // The app id is the text before the first underscore: "rebm_project" gives "rebm" and
        // "bid_project" gives "bid". Any prefix other than "rebm" reloads from bid_project.
        String appId = bidProject.getString("entitytypeid").split("_")[0];
        if("rebm".equals(appId)){
            bidProject = BusinessDataServiceHelper.loadSingle(projectId, "rebm_project");
        }else{
            bidProject = BusinessDataServiceHelper.loadSingle(projectId, "bid_project");
        }
        // A blank evaluation method falls back to the DL code. This value, not the raw project
        // field, is written onto the bills further down.
        bidEvalMethod = bidProject.getString("evaluatedmethod");
        if (StringUtils.isBlank(bidEvalMethod)) {
            bidEvalMethod = BidEvalMethodEnum.DL.getCode();
        }
        // The source is chosen in priority order. The publish notice is used when the project has
        // bidpublish, then the supplier invitation when it has supplierinvitation, and otherwise
        // the project itself, whose sections sit in bidrollsection.
        MainEntityType mainType = null;
        if (bidProject.getBoolean("bidpublish")) {
            // 如果是公告发布
            if("rebm".equals(appId)){
                mainType = EntityMetadataCache.getDataEntityType("rebm_bidpublish");
            }else{
                mainType = EntityMetadataCache.getDataEntityType("bid_bidpublish");
            }
            // Both deadlines are loaded because the choice between them depends on params.
            DynamicObject publish = bidPublishService.getBidPublishByProjectId(projectId,
                "id,sourcepublish,bidopendeadline,probidopendeadline,evaluatedecideway");
            // When params are given they must hold a Boolean "isInvalid", because the cast unboxes
            // it. True selects probidopendeadline, the deadline of a re-opening.
            if (params != null && (boolean)params.get("isInvalid")) {
                bidOpenDate = publish.get("probidopendeadline");
            } else {
                bidOpenDate = publish.get("bidopendeadline");
            }
            pk = publish.getLong("id");
            // A zero id counts as not set, so the lookup below falls through to the next source.
            evaluateDecideWay = publish.getLong("evaluatedecideway") == 0L ? null : publish.getLong("evaluatedecideway");
        } else if (bidProject.getBoolean("supplierinvitation")) {
        	// 供应商名单直接投标
            if("rebm".equals(appId)){
                mainType = EntityMetadataCache.getDataEntityType("rebm_supplierinvitation");
            }else{
                mainType = EntityMetadataCache.getDataEntityType("bid_supplierinvitation");
            }
            DynamicObject invitation = supplierInvitation.getSupplierInvitationByProjectId(projectId, "id");
            // Only the id is needed here; the invitation rows are loaded later through
            // selectSectionString.
            pk = invitation.getLong("id");
        } else {
            if("rebm".equals(appId)){
                mainType = EntityMetadataCache.getDataEntityType("rebm_project");
            }else{
                mainType = EntityMetadataCache.getDataEntityType("bid_project");
            }
            // The project is its own source, so its id is the key, and its rolling sections are
            // read below.
            pk = projectId;
            isProject = true;
        }
        // 公告未带出评标特征时，依次从招标文件、投标项目中获取
        if (evaluateDecideWay == null && bidProject.getBoolean("biddocument")) {
            DynamicObject document = bidDocumentService.getBidDocumentByProjectId(projectId, "id,evaluatedecideway");
            evaluateDecideWay = document.getLong("evaluatedecideway") == 0L ? null : document.getLong("evaluatedecideway");
        }
        // A missing reference on the project leaves the value null and goes on to the default.
        if (evaluateDecideWay == null) {
            DynamicObject bidProjectEvaluateDecideway = bidProject.getDynamicObject("evaluatedecideway");
            if (bidProjectEvaluateDecideway != null){
                evaluateDecideWay = bidProjectEvaluateDecideway.getLong("id");
            }
        }
        // Each of the two fixed default ids is a record id: one for the "bid" app and the other
        // for every other app id.
        if (evaluateDecideWay == null) {
            // 仍未取到时使用默认评标特征
            evaluateDecideWay = "bid".equals(appId) ? 493255064807351296L : 500440646276878336L;
        }
        // An invitation source is loaded by filter with just selectSectionString fields, while the
        // other sources are loaded in full by pk and their metadata type.
        DynamicObject mainData = null;
        //供应商名单投标
        if(mainType.equals(EntityMetadataCache.getDataEntityType("bid_supplierinvitation"))){
        	QFilter filter = new QFilter("id","=",pk);
        	if("rebm".equals(appId)){
                mainData = BusinessDataServiceHelper.loadSingle("rebm_supplierinvitation", selectSectionString, new QFilter[] {filter});
            }else{
            	mainData = BusinessDataServiceHelper.loadSingle("bid_supplierinvitation", selectSectionString, new QFilter[] {filter});
            }
        }else{
        	mainData = BusinessDataServiceHelper.loadSingle(pk, mainType);
        }
        // 为标段名和供应商对应的标段投标状态准备好数据
        DynamicObject[] myTenderArr = null;
        // Fields from each supplier's my-tender record: sections and the header tender status that
        // the re-open path reads.
        String selectFields = "bidproject,supplier,entry,entry.sectionname,entry.projectsection,entry.sectionstatus,ispublicbid,tenderstatus";
        // 2.1.2 获取对应的我的标书信息
        if("bid".equals(appId)){
            // Only "bid" and "rebm" have my-tender forms. Any other app id leaves the array null
            // and the status map empty.
            myTenderArr = BusinessDataServiceHelper.load("ten_mytender", selectFields, new QFilter[]
                    {new QFilter("bidproject", "=", projectId)});
        }else if("rebm".equals(appId)){
            myTenderArr = BusinessDataServiceHelper.load("resp_mytender", selectFields, new QFilter[]
                    {new QFilter("bidproject", "=", projectId)});
        }
        // The array is copied into a list so the loop below needs no null check.
        ArrayList<DynamicObject> targetMyTenderArr = new ArrayList<DynamicObject>();
        if (myTenderArr != null && myTenderArr.length > 0) {
            for (DynamicObject aMyTender : myTenderArr) {
                targetMyTenderArr.add(aMyTender);
            }
        }
        // 2.2 获取标段和供应商
        Map<String, String> myTenderEntryMap = new HashMap<String, String>();// 存放标段名和供应商对应的标段投标状态
        // Key is section name followed directly by supplier pk, for example "Lot A" and 1001 give
        // "Lot A1001". The value is the tender header's status, shared by all its entries, and
        // blank statuses are skipped.
        for (DynamicObject aMyTender : targetMyTenderArr) {
            for (DynamicObject aMyTenderEntry : aMyTender.getDynamicObjectCollection("entry")) {
                String tenderStatus = aMyTender.getString("tenderstatus");
                if (!StringUtils.isEmpty(tenderStatus)) {
                    myTenderEntryMap.put(aMyTenderEntry.getString("sectionname") +
                            aMyTender.getDynamicObject("supplier").getPkValue(), tenderStatus);
                }
            }
        }
        // Project sources keep sections under bidrollsection and the other sources under
        // bidsection. The copy loop reads the matching name field the same way.
        DynamicObjectCollection bidSection = null;
        if (isProject) {
            bidSection = mainData.getDynamicObjectCollection("bidrollsection");
        } else {
            bidSection = mainData.getDynamicObjectCollection("bidsection");
        }

        // 3、组装数据包
        // 3.1 单据头

        MainEntityType newOneType =  EntityMetadataCache.getDataEntityType("bid_bidopen");
        // "rebm" projects get rebm_bidopen bills. Every other app id builds bid_bidopen bills.
        if("rebm".equals(appId)){
            newOneType =  EntityMetadataCache.getDataEntityType("rebm_bidopen");
        }

        // newOne and newTwo are filled in parallel with the same sections, suppliers and details.
        // newTwo is saved only for separate business and technical openings, and the section entry
        // type is looked up once for both.
        DynamicObject newOne = new DynamicObject(newOneType);
        DynamicObject newTwo = new DynamicObject(newOneType);

        // 3.2 分录
        // 3.2.1 分录类型
        EntityType newOneSectionType = (EntityType) newOneType.getAllEntities().get("bidsection");
        // 3.2.2 新建投标开标子实体
        newOne.set("id", ID.genLongId());
        // Each bill gets its own generated id, so the pair never shares a primary key.
        newTwo.set("id", ID.genLongId());
        newOne.set("evaluatedmethod", bidProject.getString("evaluatedmethod"));
        newTwo.set("evaluatedmethod", bidProject.getString("evaluatedmethod"));
        newOne.set("org", mainData.getDynamicObject("org"));
        newTwo.set("org", mainData.getDynamicObject("org"));

        // 添加评分模板
        newOne.set("quotationscoresch", bidProject.getDynamicObject("quotationscoresch")/*bidproject的评分模板*/);
        newTwo.set("quotationscoresch", bidProject.getDynamicObject("quotationscoresch")/*bidproject的评分模板*/);

        // 存储投标项目名称
        newOne.set("bidprojectname", bidProject.get("name"));
        newTwo.set("bidprojectname", bidProject.get("name"));

        // Each section collection is owned by its own bill, so rows added to one never show up in
        // the other.
        DynamicObjectCollection newOneSectionCollection = new DynamicObjectCollection(newOneSectionType, newOne);
        DynamicObjectCollection newTwoSectionCollection = new DynamicObjectCollection(newOneSectionType, newTwo);
        // 3.3 遍历数据，从数据包中提取到开标数据包内
        // 3.3.1 遍历所有标段
        boolean isSupplier = false;
        // Read from the root org for this app. When it is off, isTender keeps its initial false,
        // and every copied supplier is marked as not tendered.
        boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
        boolean isTender = false;

        // One new section per source section, for both bills. Sections with no supplier rows are
        // still created, just empty.
        for (DynamicObject tempSection : bidSection) {

            // Only newTwo's section copies seq from the source; newOne's section gets no seq here.
            DynamicObject newOneSection = new DynamicObject(newOneSectionType);
            DynamicObject newTwoSection = new DynamicObject(newOneSectionType);
            newTwoSection.set("seq", tempSection.get("seq"));
            newOneSection.set("id", ID.genLongId());
            newTwoSection.set("id", ID.genLongId());
            // Rolling sections name themselves in rollsectionname; the other sources use
            // sectionname. The same field is used for the tender-map key and the detail lookup.
            if (isProject) {
                newOneSection.set("sectionname", tempSection.getLocaleString("rollsectionname"));
                newTwoSection.set("seq", tempSection.get("seq"));
                newTwoSection.set("sectionname", tempSection.getLocaleString("rollsectionname"));
            } else {
                newOneSection.set("sectionname", tempSection.getLocaleString("sectionname"));
                newTwoSection.set("seq", tempSection.get("seq"));
                newTwoSection.set("sectionname", tempSection.getLocaleString("sectionname"));
            }

            // 3.4 重构供应商数据包

            // 3.4.1 获取当前标段内的供应商分录
            DynamicObjectCollection supplierEntry = tempSection.getDynamicObjectCollection("supplierentry");
            // 3.4.2 获取开标供应商分录的实体
            EntityType supplierType = (EntityType) newOneType.getAllEntities().get("supplierentry");
            // Supplier rows and detail rows live in two entry collections under each new section,
            // created separately for each bill.
            EntityType supplierDetailType = (EntityType) newOneType.getAllEntities().get("supplierdetail");
            DynamicObjectCollection newSupplierEntry = new DynamicObjectCollection(supplierType, newOneSection);
            DynamicObjectCollection newSupplierDetails = new DynamicObjectCollection(supplierDetailType, newOneSection);
            DynamicObjectCollection newTwoSupplierEntry = new DynamicObjectCollection(supplierType, newTwoSection);
            DynamicObjectCollection newTwoSupplierDetails = new DynamicObjectCollection(supplierDetailType, newTwoSection);
            // Detail row numbering restarts in each section. It is raised once for each bill's
            // row, so with two material rows newOne's details get seq 1 and 3 and newTwo's get 2
            // and 4.
            int newseq = 0;
            // 3.4.2 遍历所有供应商
            for (DynamicObject tempSupllier : supplierEntry) {
                // The flag is set before the null-supplier check, so a section holding only empty
                // supplier rows still counts as having suppliers.
                isSupplier = true;
                // 3.4.1 开标供应商实体
                DynamicObject newOneSupplier = new DynamicObject(supplierType);
                DynamicObject newTwoSupplier = new DynamicObject(supplierType);
                DynamicObject supplier = tempSupllier.getDynamicObject("supplier");
                // Rows with no supplier are skipped completely, including their quotation detail
                // rows.
                if (supplier == null) {
                    continue;
                }
                // 计算供应商是否已投标
                if(enable) {
                    // Re-open path: the status comes from the my-tender map built above. Only
                    // "TENDERED" counts, and a supplier with no tender record is not tendered.
                    if (params != null && (boolean) params.get("isInvalid")) {
                        String sectionName = isProject ? tempSection.getString("rollsectionname") : tempSection.getString("sectionname");
                        String tenderStatus = myTenderEntryMap.get(sectionName + supplier.getPkValue());
                        if ("TENDERED".equals(tenderStatus)) {
                            isTender = true;
                        } else {
                            isTender = false;
                        }
                    } else {
                        // Normal path. An empty strategy counts only "TENDERED". Strategy
                        // "UNNEEDBID" counts every status except "UNTENDERED", so a null status
                        // with UNNEEDBID is tendered. Any other strategy is not tendered.
                        String tenderStatus = tempSupllier.getString("tenderstatus");
                        String tenderStrategy = tempSupllier.getString("tenderstrategy");
                        if (StringUtils.isEmpty(tenderStrategy)) {
                            if ("TENDERED".equals(tenderStatus)) {
                                isTender = true;
                            } else {
                                isTender = false;
                            }
                        } else if ("UNNEEDBID".equals(tenderStrategy)) {
                            if ("UNTENDERED".equals(tenderStatus)) {
                                isTender = false;
                            } else {
                                isTender = true;
                            }
                        } else {
                            isTender = false;
                        }
                    }
                }

                // 添加值
                if(BidModeHelper.isPublicBidding(bidProject)) {
                    // Public bidding copies every supplier with a supplier set, with no
                    // invitation-status filter.
                    newOneSupplier.set("seq", tempSupllier.get("seq"));
                    newOneSupplier.set("supplier", supplier);
                    newOneSupplier.set("supplier_istender", isTender);
                    newOneSupplier.set("suppliercontact", tempSupllier.getLocaleString("suppliercontact"));
                    newOneSupplier.set("contactphone", tempSupllier.get("contactphone"));
                    // compareTo ignores scale, so a deposit of 0.00 still gives NOTPAY, while
                    // 500.00 gives UNPAY.
                    BigDecimal suppliersecdeposit = tempSupllier.getBigDecimal("suppliersecdeposit");
                    if(suppliersecdeposit.compareTo(BigDecimal.ZERO) == 0) {
                        newOneSupplier.set("supplier_deposittype", "NOTPAY");
                    }else {
                        newOneSupplier.set("supplier_deposittype", "UNPAY");
                    }

                    newSupplierEntry.add(newOneSupplier);

                    newTwoSupplier.set("seq", tempSupllier.get("seq"));
                    newTwoSupplier.set("supplier", supplier);
                    newTwoSupplier.set("supplier_istender", isTender);
                    newTwoSupplier.set("suppliercontact", tempSupllier.getLocaleString("suppliercontact"));
                    newTwoSupplier.set("contactphone", tempSupllier.get("contactphone"));
                    if(suppliersecdeposit.compareTo(BigDecimal.ZERO) == 0) {
                        newTwoSupplier.set("supplier_deposittype", "NOTPAY");
                    }else {
                        newTwoSupplier.set("supplier_deposittype", "UNPAY");
                    }

                    newTwoSupplierEntry.add(newTwoSupplier);
                }else {
                	//如果是供应商名单投标，未确认和已拒绝的供应商不带入供应商名单
                	boolean isExcluded = (mainType.equals(EntityMetadataCache.getDataEntityType("bid_supplierinvitation")) || mainType.equals(EntityMetadataCache.getDataEntityType("rebm_supplierinvitation")))
                			&& ("UNCONFIRM".equals(tempSupllier.get("invitationstatus"))||"REJECTED".equals(tempSupllier.get("invitationstatus")));
                	// Suppliers are dropped only when the source is an invitation bill and their
                	// invitation status is UNCONFIRM or REJECTED; other sources keep every
                	// supplier.
                	if (!isExcluded) {
                        newOneSupplier.set("seq", tempSupllier.get("seq"));
                        newOneSupplier.set("supplier", supplier);
                        newOneSupplier.set("supplier_istender", isTender);
                        newOneSupplier.set("suppliercontact", tempSupllier.getLocaleString("suppliercontact"));
                        newOneSupplier.set("contactphone", tempSupllier.get("contactphone"));
                        BigDecimal suppliersecdeposit = tempSupllier.getBigDecimal("suppliersecdeposit");
                        if(suppliersecdeposit.compareTo(BigDecimal.ZERO) == 0) {
                            newOneSupplier.set("supplier_deposittype", "NOTPAY");
                        }else {
                            newOneSupplier.set("supplier_deposittype", "UNPAY");
                        }
                        newSupplierEntry.add(newOneSupplier);

                        newTwoSupplier.set("seq", tempSupllier.get("seq"));
                        newTwoSupplier.set("supplier", supplier);
                        newTwoSupplier.set("supplier_istender", isTender);
                        newTwoSupplier.set("suppliercontact", tempSupllier.getLocaleString("suppliercontact"));
                        newTwoSupplier.set("contactphone", tempSupllier.get("contactphone"));
                        if(suppliersecdeposit.compareTo(BigDecimal.ZERO) == 0) {
                            newTwoSupplier.set("supplier_deposittype", "NOTPAY");
                        }else {
                            newTwoSupplier.set("supplier_deposittype", "UNPAY");
                        }

                        newTwoSupplierEntry.add(newTwoSupplier);
                	}
                }

                // With isTenNew false, each supplier gets one detail row for each material row of
                // the section. The template is fetched again for each supplier.
                if (!isTenNew) {
                    DynamicObjectCollection pSupplierDetails = null;
                    // The section name is the key into the project's material details, so it must
                    // match exactly.
                    if (isProject) {
                        pSupplierDetails = bidProjectService.getMaDetailCollectionByProjectAndSec(bidProject,
                                tempSection.getString("rollsectionname"));
                    } else {
                        pSupplierDetails = bidProjectService.getMaDetailCollectionByProjectAndSec(bidProject,
                                tempSection.getString("sectionname"));
                    }
                    for (DynamicObject pSupplierDetail : pSupplierDetails) {
                        DynamicObject newSupplierDetail = new DynamicObject(supplierDetailType);
                        DynamicObject newTwoSupplierDetail = new DynamicObject(supplierDetailType);
                        // Bumped before each bill's row so the two bills' detail seq values never
                        // collide; see the example at the counter's declaration.
                        newseq++;
                        newSupplierDetail.set("seq", newseq);
                        newSupplierDetail.set("pursupplier", supplier);
                        newSupplierDetail.set("purentrycontent", pSupplierDetail.get("purentrycontent"));
                        newSupplierDetail.set("purentryproject", pSupplierDetail.get("purentryproject"));
                        newSupplierDetail.set("materialid", pSupplierDetail.get("materialid"));
                        newSupplierDetail.set("materialdes", pSupplierDetail.get("materialdes"));
                        newSupplierDetail.set("qty", pSupplierDetail.get("qty"));
                        // "rebm" details also carry the list number, list name and resource item,
                        // which getDetailKey and createKey match on later.
                        if(StringUtils.equals("rebm",appId)){
                            newSupplierDetail.set("listnumber", pSupplierDetail.get("listnumber"));
                            newSupplierDetail.set("listname", pSupplierDetail.get("listname"));
                            newSupplierDetail.set("resourceitem", pSupplierDetail.get("resourceitem"));
                        }
                        newSupplierDetails.add(newSupplierDetail);

                        newseq++;
                        newTwoSupplierDetail.set("seq", newseq);
                        newTwoSupplierDetail.set("pursupplier", supplier);
                        newTwoSupplierDetail.set("purentrycontent", pSupplierDetail.get("purentrycontent"));
                        newTwoSupplierDetail.set("purentryproject", pSupplierDetail.get("purentryproject"));
                        newTwoSupplierDetail.set("materialid", pSupplierDetail.get("materialid"));
                        newTwoSupplierDetail.set("materialdes", pSupplierDetail.get("materialdes"));
                        newTwoSupplierDetail.set("qty", pSupplierDetail.get("qty"));
                        if(StringUtils.equals("rebm",appId)){
                            newTwoSupplierDetail.set("listnumber", pSupplierDetail.get("listnumber"));
                            newTwoSupplierDetail.set("listname", pSupplierDetail.get("listname"));
                            newTwoSupplierDetail.set("resourceitem", pSupplierDetail.get("resourceitem"));
                        }
                        newTwoSupplierDetails.add(newTwoSupplierDetail);
                    }
                }

            }
            // The filled collections are attached to their sections, and the sections to the bill
            // collections, before the next source section starts.
            newOneSection.set("supplierentry", newSupplierEntry);
            newOneSection.set("supplierdetail", newSupplierDetails);
            newOneSectionCollection.add(newOneSection);

            newTwoSection.set("supplierentry", newTwoSupplierEntry);
            newTwoSection.set("supplierdetail", newTwoSupplierDetails);
            newTwoSectionCollection.add(newTwoSection);
        }
        // 是否存在供应商
        if (!isSupplier) {
            // needflagnewsupplier ends up true as soon as any source section held at least one
            // supplier row.
            newOne.set("needflagnewsupplier", false);
            newTwo.set("needflagnewsupplier", false);
        } else {
            newOne.set("needflagnewsupplier", true);
            newTwo.set("needflagnewsupplier", true);
        }

        // Both bills take the project's billno, so a separate pair shares one number.
        newOne.set("bidsection", newOneSectionCollection);
        newOne.set("billno", bidProject.getString("billno"));

        newTwo.set("bidsection", newTwoSectionCollection);
        newTwo.set("billno", bidProject.getString("billno"));
        // 未取到开标日期时取投标项目上的开标日期
        if (bidOpenDate == null || "".equals(bidOpenDate)) {
            // Invitation and project sources never set a deadline above, and an empty publish
            // deadline also ends here, so the project's bidopendeadline is used.
            bidOpenDate = bidProject.get("bidopendeadline");
        }
        // A non-project source already references the project. A project source needs a reference
        // loaded through the bidproject_f7 type instead.
        if (!isProject) {
            Object projectTemp = mainData.get("bidproject");
            newOne.set("bidproject", projectTemp);

            newTwo.set("bidproject", projectTemp);
        } else {
            MainEntityType type = EntityMetadataCache.getDataEntityType("bidproject_f7");
            DynamicObject projectF7 = BusinessDataServiceHelper.loadSingle(projectId, type);
            newOne.set("bidproject", projectF7);
            newTwo.set("bidproject", projectF7);
        }
        newOne.set("bidopendeadline", bidOpenDate);
        newOne.set("evaluatedecideway", evaluateDecideWay);
        // Both bills start in status "D". The pairing logic below counts existing bills in "A" or
        // "D" as still active.
        newOne.set("billstatus", "D");
        newOne.set("evaluatedmethod", bidEvalMethod);

        newTwo.set("bidopendeadline", bidOpenDate);
        newTwo.set("evaluatedecideway", evaluateDecideWay);
        newTwo.set("billstatus", "D");
        newTwo.set("evaluatedmethod", bidEvalMethod);

        // Creators are taken by role key: "06" for single bills, "12" for business bills and "11"
        // for technical bills, the same codes sendMessage checks for each open type.
        HashMap creatorMap = BidProjectChgCreatorUtils.getCreatorNew(bidProject);
        DynamicObject creatorMul = (DynamicObject) creatorMap.get("06");
        DynamicObject creatorBus = (DynamicObject) creatorMap.get("12");
        DynamicObject creatorTec = (DynamicObject) creatorMap.get("11");
        Date now = new Date();

        // newOne is stamped at now. newTwo is stamped one second later, so sorting by createtime
        // puts the first-round bill first.
        newOne.set("createtime", now);
        // The plus-and-minus-one-second stamps are used to move existing bills in the pairing
        // logic before or after the new ones.
        Date addThousand = new Date(now.getTime() + 1000L);
        Date deleteThousand = new Date(now.getTime() - 1000L);
        newTwo.set("createtime", new Date(now.getTime() + 1000L));

        // 如果项目是线上评标, 开标单的线上评标信息给上
        boolean bidProIdOnlineEval = bidProject.getBoolean("isonlineeval");

        // 设置商务技术权重
        newOne.set("techweight", bidProject.get("techweight"));
        // Weights, the extraction record, experts, evaluation items and the online flag are set on
        // newOne only; newTwo gets none of them.
        newOne.set("comweight", bidProject.get("comweight"));
        newOne.set("extractrecoid", bidProject.get("extractrecoid"));

        // 设置评标专家分录
        DynamicObjectCollection bidProProficientEntry = bidProject.getDynamicObjectCollection("bid_proficiententry");
        // Expert rows are copied field by field from the project; setProficientInfo replaces them
        // later if an earlier opening exists.
        DynamicObjectCollection newOneProficientEntry = newOne.getDynamicObjectCollection("bidopen_proficient");

        for (DynamicObject bidProProficientEntryRow : bidProProficientEntry) {
            DynamicObject newOneProficientEntryAddNew = newOneProficientEntry.addNew();
            newOneProficientEntryAddNew.set("proficient", bidProProficientEntryRow.get("proficient"));
            newOneProficientEntryAddNew.set("proficient_technical",
                bidProProficientEntryRow.get("proficient_technical"));
            newOneProficientEntryAddNew.set("proficient_commercial",
                bidProProficientEntryRow.get("proficient_commercial"));
            newOneProficientEntryAddNew.set("proficient_comment",
                bidProProficientEntryRow.get("proficient_comment"));
        }

        // 设置是否线上评标
        newOne.set("isonlineeval", bidProject.get("isonlineeval"));
        // The evaluation template and items are copied only for online evaluation when the method
        // is not DX.
        if (bidProIdOnlineEval && !BidEvalMethodEnum.DX.getCode().equals(bidEvalMethod)) {

            // 设置评标模板
            newOne.set("bidevaltemplate", bidProject.get("bidevaltemplate"));
            // 设置评分模式
            newOne.set("scoremode", bidProject.get("scoremode"));
            // 设置评分类型
            newOne.set("scoretype", bidProject.get("scoretype"));

            DynamicObjectCollection bidProOpenTypeEntry = bidProject.getDynamicObjectCollection("bid_opentypeentry");
            DynamicObjectCollection newOneEvalItemEntryEntity = newOne.getDynamicObjectCollection("entryentity");
            // Two-level copy: each project open-type row becomes an entryentity row keyed by
            // type1, and its evaluation rows become nested bidopen_evalitementry rows.
            for (DynamicObject bidProOpenTypeEntryRow : bidProOpenTypeEntry) {
                DynamicObject newOneEvalItemEntryEntityAddNew = newOneEvalItemEntryEntity.addNew();
                // 添加评审项目
                newOneEvalItemEntryEntityAddNew.set("type1", bidProOpenTypeEntryRow.get("evalparenttype"));
                DynamicObjectCollection newOneEvalItemEntry =
                    newOneEvalItemEntryEntityAddNew.getDynamicObjectCollection("bidopen_evalitementry");

                DynamicObjectCollection bidProOpenEvalEntry =
                    bidProOpenTypeEntryRow.getDynamicObjectCollection("bid_openevalentry");

                for (DynamicObject bidProOpenEvalEntryRow : bidProOpenEvalEntry) {
                    DynamicObject newOneEvalItemEntryAddNew = newOneEvalItemEntry.addNew();
                    // 类型
                    newOneEvalItemEntryAddNew.set("type", bidProOpenEvalEntryRow.get("type"));
                    // 评审项
                    newOneEvalItemEntryAddNew.set("item", bidProOpenEvalEntryRow.get("item"));
                    // 评审标准
                    newOneEvalItemEntryAddNew.set("standard", bidProOpenEvalEntryRow.get("standard"));
                    // 分数
                    newOneEvalItemEntryAddNew.set("score", bidProOpenEvalEntryRow.get("score"));
                    // 权重
                    newOneEvalItemEntryAddNew.set("weight", bidProOpenEvalEntryRow.get("weight"));
                    // 报价序号
                    newOneEvalItemEntryAddNew.set("quotationindex", bidProOpenEvalEntryRow.get("quotationindex"));
                }
            }
        }

        // openType is the project's chosen opening order, and docType decides what a single bill
        // opens.
        String openType = bidProject.getString("bidopentype");
        String docType = bidProject.getString("doctype");
        // A non-empty open type other than UNIONOPEN gives two bills, business and technical;
        // empty or UNIONOPEN gives a single bill.
        if (!StringUtils.equals(BidOpenSelectTypeEnum.UNIONOPEN.getValue(), openType) && !StringUtils.isEmpty(openType)) {
            // The entity type is set through the helper before any round counting or saving.
            EntityTypeHelper.setEntityType(newOne, "bid_bidopen", "bidproject");
            EntityTypeHelper.setEntityType(newTwo, "bid_bidopen", "bidproject");
            // addFirst and addSecond decide which of the two new bills are saved. They turn false
            // only when existing active bills of the project already fill that slot.
            boolean isDelete = false;
            boolean addFirst = true;
            boolean addSecond = true;
            // This loads every bill of the project in any status. isDelete only means some earlier
            // bill exists.
            DynamicObject[] array = getBidOpenArrayByProjectId(projectId);
            if (array != null && array.length > 0) {
                isDelete = true;
            }
            // Business first: newOne is the business bill and newTwo the technical one.
            if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), openType)) {
                // 先商务后技术
                // 先录入商务标
                newOne.set("opentype", BidOpenTypeEnum.BUSSINESS.getValue());
                newOne.set("opentypedescription", ResManager.loadKDString("商务标", "BidOpenServiceImpl_2", "scm-bid-business", new Object[0] /* 商务标 */));
                newOne.set("creator", creatorBus);
                // 设置投标项目、采购类型、开标类型，获取开标轮数
                int busiOpenRounds = BidOpenUtil.getOpenRounds(projectId, appId, BidOpenTypeEnum.BUSSINESS.getValue());
                // The round number is written as Chinese numerals, for example round 2 gives
                // "第二轮开标".
                newOne.set("listrounds", String.format(ResManager.loadKDString("第%s轮开标", "BidOpenServiceImpl_29", "scm-bid-business", new Object[0]/* 第%s轮开标 */),toChinese(String.valueOf(busiOpenRounds))));
                // 录入技术标
                newTwo.set("opentype", BidOpenTypeEnum.TECHNICAL.getValue());
                // 设置投标项目、采购类型、开标类型，获取开标轮数
                int techOpenRounds = BidOpenUtil.getOpenRounds(projectId, appId, BidOpenTypeEnum.TECHNICAL.getValue());
                newTwo.set("listrounds", String.format(ResManager.loadKDString("第%s轮开标", "BidOpenServiceImpl_29", "scm-bid-business", new Object[0]/* 第%s轮开标 */),toChinese(String.valueOf(techOpenRounds))));
                newTwo.set("opentypedescription",
                        ResManager.loadKDString("技术标", "BidOpenServiceImpl_3", "scm-bid-business", new Object[0] /* 技术标 */));
                newTwo.set("creator", creatorTec);
                // i counts existing bills in status "A" or "D". Two means both slots are taken,
                // and one means only one is.
                if (isDelete) {
                    int i = 0;
                    for (DynamicObject bidOpen : array) {
                        String billStatus = bidOpen.getString("billstatus");
                        if(StringUtils.equals("A", billStatus) || StringUtils.equals("D", billStatus)){
                            i++;
                        }
                    }
                    // Two active bills: newTwo is not saved. The existing technical bill moves to
                    // now plus one second, so it sorts after the new business bill.
                    if (i == 2) {
                        addSecond = false;
                        DynamicObject secondTech = null;
                        for (DynamicObject open : array) {
                            if (StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), open.getString("opentype"))) {
                                secondTech = getBidOpenByIdAndType(open.getLong("id"),appId);
                            }
                        }
                        if (secondTech != null) {
                            secondTech.set("createtime", addThousand);
                            SaveServiceHelper.save(newOneType, new DynamicObject[]{secondTech});
                        }
                    } else if (i == 1) {
                        // One active bill: newOne is not saved. The existing business bill moves
                        // to now minus one second and keeps its business type, so it sorts before
                        // the new technical bill.
                        addFirst = false;
                        DynamicObject firstBusiness = null;
                        for (DynamicObject open : array) {
                            if (StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), open.getString("opentype"))) {
                                firstBusiness = getBidOpenByIdAndType(open.getLong("id"),appId);
                            }
                        }
                        // When several existing bills match the type, the last one in the array is
                        // the one changed and saved.
                        if (firstBusiness != null) {
                            firstBusiness.set("createtime", deleteThousand);
                            firstBusiness.set("opentype", BidOpenTypeEnum.BUSSINESS.getValue());
                            SaveServiceHelper.save(newOneType, new DynamicObject[]{firstBusiness});
                        }
                    }
                }
            } else if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), openType)) {
                // 先技术后商务
                // 先录入技术标
                newOne.set("opentype", BidOpenTypeEnum.TECHNICAL.getValue());
                // Technical first mirrors the branch above, with newOne as the technical bill and
                // newTwo as the business one.
                newOne.set("opentypedescription",
                        ResManager.loadKDString("技术标", "BidOpenServiceImpl_3", "scm-bid-business", new Object[0] /* 技术标 */));
                newOne.set("creator", creatorTec);
                // 设置投标项目、采购类型、开标类型，获取开标轮数
                int techOpenRounds = BidOpenUtil.getOpenRounds(projectId, appId, BidOpenTypeEnum.TECHNICAL.getValue());
                newOne.set("listrounds", String.format(ResManager.loadKDString("第%s轮开标", "BidOpenServiceImpl_29", "scm-bid-business", new Object[0]),toChinese(String.valueOf(techOpenRounds))));
                // 录入商务标
                newTwo.set("opentype", BidOpenTypeEnum.BUSSINESS.getValue());
                newTwo.set("opentypedescription",
                        ResManager.loadKDString("商务标", "BidOpenServiceImpl_2", "scm-bid-business", new Object[0] /* 商务标 */));
                newTwo.set("creator", creatorBus);
                // 设置投标项目、采购类型、开标类型，获取开标轮数
                int busiOpenRounds = BidOpenUtil.getOpenRounds(projectId, appId, BidOpenTypeEnum.BUSSINESS.getValue());
                newTwo.set("listrounds", String.format(ResManager.loadKDString("第%s轮开标", "BidOpenServiceImpl_29", "scm-bid-business", new Object[0]),toChinese(String.valueOf(busiOpenRounds))));
                // Same slot counting as above, with business and technical swapped: two active
                // bills keep the existing business bill, and one active bill keeps the existing
                // technical bill.
                if (isDelete) {
                    int i = 0;
                    for (DynamicObject bidOpen : array) {
                        String billStatus = bidOpen.getString("billstatus");
                        if(StringUtils.equals("A", billStatus) || StringUtils.equals("D", billStatus)){
                            i++;
                        }
                    }
                    // The existing business bill is pushed one second after the new technical bill
                    // and saved.
                    if (i == 2) {
                        addSecond = false;
                        DynamicObject secondBusiness = null;
                        for (DynamicObject open : array) {
                            if (StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), open.getString("opentype"))) {
                                secondBusiness = getBidOpenByIdAndType(open.getLong("id"),appId);
                            }
                        }
                        if (secondBusiness != null) {
                            secondBusiness.set("createtime", addThousand);
                            SaveServiceHelper.save(newOneType, new DynamicObject[] {secondBusiness});
                        }
                    } else if (i == 1) {
                        // Only one active bill: the existing technical bill is moved one second
                        // earlier, and only the new business bill is saved.
                        addFirst = false;
                        DynamicObject firstTech = null;
                        for (DynamicObject open : array) {
                            if (StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), open.getString("opentype"))) {
                                firstTech = getBidOpenByIdAndType(open.getLong("id"),appId);
                            }
                        }
                        if (firstTech != null) {
                            firstTech.set("createtime", deleteThousand);
                            SaveServiceHelper.save(newOneType, new DynamicObject[] {firstTech});
                        }
                    }
                }
            }
            // Each bill is linked to its sources and given previous-round data just before its own
            // save, since setSourceBillData searches by that bill's opentype.
            if (addFirst) {
                setSourceBillData(newOne, appId);
                SaveServiceHelper.save(newOneType, new DynamicObject[] {newOne});
            }
            // newTwo carries a later createtime than newOne, and the pairing logic keeps that
            // order when both are saved.
            if (addSecond) {
                setSourceBillData(newTwo, appId);
                SaveServiceHelper.save(newOneType, new DynamicObject[] {newTwo});
            }
        } else {
            // 未选择或者选择合并开标时，只录入一条单据
            EntityTypeHelper.setEntityType(newOne, "bid_bidopen", "bidproject");
            // A BUSSINESS doc type opens business only. Any doc type other than BUSSINESS or MULTI
            // leaves opentype unset, but the bill is still saved.
            if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)) {
                // 商务标
                newOne.set("opentype", BidOpenTypeEnum.BUSSINESS.getValue());
                newOne.set("opentypedescription",
                        ResManager.loadKDString("商务标", "BidOpenServiceImpl_2", "scm-bid-business", new Object[0] /* 商务标 */));
                newOne.set("creator", creatorMul);
                // 设置投标项目、采购类型、开标类型，获取开标轮数
                int multiOpenRounds = BidOpenUtil.getOpenRounds(projectId, appId, BidOpenTypeEnum.BUSSINESS.getValue());
                newOne.set("listrounds", String.format(ResManager.loadKDString("第%s轮开标", "BidOpenServiceImpl_29", "scm-bid-business", new Object[0]),toChinese(String.valueOf(multiOpenRounds))));
            } else if (BidOpenTypeEnum.MULTI.getValue().equals(docType)) {
                // 既有商务标又有技术标
                newOne.set("opentype", BidOpenTypeEnum.MULTI.getValue());
                // MULTI opens technical and business together in one bill, with its own round
                // count.
                newOne.set("opentypedescription", ResManager.loadKDString("技术标+商务标", "BidOpenServiceImpl_1", // 技术标+商务标
                        "scm-bid-business", new Object[0])
                );
                newOne.set("creator", creatorMul);
                // 设置投标项目、采购类型、开标类型，获取开标轮数
                int multiOpenRounds = BidOpenUtil.getOpenRounds(projectId, appId, BidOpenTypeEnum.MULTI.getValue());
                newOne.set("listrounds", String.format(ResManager.loadKDString("第%s轮开标", "BidOpenServiceImpl_29", "scm-bid-business", new Object[0]),toChinese(String.valueOf(multiOpenRounds))));
            }
            // With no opentype on the bill, setSourceBillData adds no open-type condition to its
            // history search.
            setSourceBillData(newOne, appId);
            SaveServiceHelper.save(newOneType, new DynamicObject[] {newOne});
        }

    }

    /**
    * @Description 将供应商分录和明细中的税率、费率统一除以100
    * @param   obj 开标账单数据包
    * @return  void
    */
    @SuppressWarnings("unchecked")
    public void updateRateEntityData(DynamicObject obj) {
        // Divides the four rates by 100, for example 13 becomes 0.13. Division by 100 always ends
        // in an exact quotient, so divide needs no scale, but a second call would turn 0.13 into
        // 0.0013.
        DynamicObjectCollection bidSectionColl1 = obj.getDynamicObjectCollection("bidsection");
        // Every section is visited, and both its supplier rows and its detail rows are converted.
        for(int i =0;i<bidSectionColl1.size();i++) {
            DynamicObjectCollection supplierentry1 = bidSectionColl1.get(i).getDynamicObjectCollection("supplierentry");
            DynamicObjectCollection supplierdetail1 = bidSectionColl1.get(i).getDynamicObjectCollection("supplierdetail");
            if(supplierentry1 != null){
            	if(supplierentry1.size()>0) {
                    for(int j = 0;j<supplierentry1.size();j++) {
                        // supplier_taxrate and supplier_rate are replaced in place on each
                        // supplier row.
                        supplierentry1.get(j).set("supplier_taxrate", supplierentry1.get(j).getBigDecimal("supplier_taxrate").divide(new BigDecimal("100")));
                        supplierentry1.get(j).set("supplier_rate", supplierentry1.get(j).getBigDecimal("supplier_rate").divide(new BigDecimal("100")));
                    }
            	}
            }

            if(supplierdetail1 !=null ){
            	if(supplierdetail1.size()>0) {
                    for(int m = 0;m<supplierdetail1.size();m++) {
                        // taxrate and costrate are divided the same way on the detail rows.
                        supplierdetail1.get(m).set("taxrate",supplierdetail1.get(m).getBigDecimal("taxrate").divide(new BigDecimal("100")));
                        supplierdetail1.get(m).set("costrate",supplierdetail1.get(m).getBigDecimal("costrate").divide(new BigDecimal("100")));
                    }
            	}
            }
        }
    }

    /**
     * @Description 设置单据头信息
     * @param bidOpen
     * @param oldBidOpen
     */
    public void setTopInfo(DynamicObject bidOpen, DynamicObject oldBidOpen) {
        // Copies the previous round's header values onto the new bill, including baseprice.
        // setBottomSection overwrites that later whenever the previous bill has bottom-price
        // sections.
        bidOpen.set("baseprice", oldBidOpen.get("baseprice"));
        bidOpen.set("evaluatedecideway", oldBidOpen.get("evaluatedecideway"));
        bidOpen.set("techweight", oldBidOpen.get("techweight"));
        bidOpen.set("comweight", oldBidOpen.get("comweight"));
        bidOpen.set("opentype", oldBidOpen.get("opentype"));
        bidOpen.set("needflagnewsupplier", oldBidOpen.get("needflagnewsupplier"));
        bidOpen.set("isonlineeval", oldBidOpen.get("isonlineeval"));
        bidOpen.set("bidevaltemplate", oldBidOpen.get("bidevaltemplate"));
        bidOpen.set("scoremode", oldBidOpen.get("scoremode"));
        bidOpen.set("scoretype", oldBidOpen.get("scoretype"));
        bidOpen.set("modifier", oldBidOpen.get("modifier"));
        bidOpen.set("modifytime", oldBidOpen.get("modifytime"));
        // iscarry marks the bill as carried over from an earlier round.
        bidOpen.set("iscarry", Boolean.TRUE);
    }

    /**
     * @Description 设置单据的评委
     * @param bidopen
     * @param oldBidopen
     */
    public void setProficientInfo(DynamicObject bidopen, DynamicObject oldBidopen) {
        // Rebuilds the expert rows from the previous bill and also copies selectionmethod, which
        // saveBidOpen does not set.
        DynamicObjectCollection oldProficientColl = oldBidopen.getDynamicObjectCollection("bidopen_proficient");
        DynamicObjectCollection proficientColl = bidopen.getDynamicObjectCollection("bidopen_proficient");
        // Clearing first means any experts copied from the project in saveBidOpen are replaced,
        // not appended.
        proficientColl.clear();

        for (int i = 0; i < oldProficientColl.size(); i++) {
            DynamicObject poficient = null;
            DynamicObject oldProficient = oldProficientColl.get(i);
            poficient = proficientColl.addNew();
            poficient.set("proficient", oldProficient.get("proficient"));
            poficient.set("proficient_technical", oldProficient.get("proficient_technical"));
            poficient.set("proficient_commercial", oldProficient.get("proficient_commercial"));
            poficient.set("proficient_comment", oldProficient.get("proficient_comment"));
            poficient.set("selectionmethod", oldProficient.get("selectionmethod"));
        }

    }
    /**
     * @Description 设置单据的评分项目
     * @param bidopen
     * @param oldBidopen
     */
    public void setEvalItemInfo(DynamicObject bidopen, DynamicObject oldBidopen) {
        // Replaces the evaluation items with the previous bill's two-level structure, keeping seq
        // values from the old rows.
        DynamicObjectCollection oldEntryEntityColl = oldBidopen.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection entryEntityColl = bidopen.getDynamicObjectCollection("entryentity");
        // Clearing drops the items saveBidOpen copied from the project, so the previous round's
        // items win.
        entryEntityColl.clear();

        for (DynamicObject oldEntryEntityRow : oldEntryEntityColl) {
            DynamicObject addNew = entryEntityColl.addNew();
            addNew.set("type1", oldEntryEntityRow.get("type1"));
            addNew.set("seq", oldEntryEntityRow.get("seq"));

            DynamicObjectCollection oldEvalTtemEntryColl =
                    oldEntryEntityRow.getDynamicObjectCollection("bidopen_evalitementry");
            DynamicObjectCollection evalItemEntryNewColl = addNew.getDynamicObjectCollection("bidopen_evalitementry");
            // Each new parent row's nested collection is cleared before copying, so no leftover
            // rows stay inside.
            evalItemEntryNewColl.clear();

            for (DynamicObject oldEvalTtemEntryRow : oldEvalTtemEntryColl) {
                DynamicObject evalItemEntryAddNew = evalItemEntryNewColl.addNew();
                // 类型
                evalItemEntryAddNew.set("type", oldEvalTtemEntryRow.get("type"));
                // 评审项
                evalItemEntryAddNew.set("item", oldEvalTtemEntryRow.get("item"));
                // 评审标准
                evalItemEntryAddNew.set("standard", oldEvalTtemEntryRow.get("standard"));
                // 分数
                evalItemEntryAddNew.set("score", oldEvalTtemEntryRow.get("score"));
                // 权重
                evalItemEntryAddNew.set("weight", oldEvalTtemEntryRow.get("weight"));
                // 序号
                evalItemEntryAddNew.set("seq", oldEvalTtemEntryRow.get("seq"));
                // 报价序号
                evalItemEntryAddNew.set("quotationindex", oldEvalTtemEntryRow.get("quotationindex"));
            }
        }

    }

    /**
     * Returns one map per my-tender entry that is not UNINVITED, holding the entry id, project
     * section id, the project's enablemultisection flag and, when it is found, the section name.
     * An app id other than "bid" or "rebm" yields an empty list.
     */
    private List<Map<String, String>> getIdAndName(Long myTenderId, Object projectId, String appId) {
        DynamicObject myTender = null;
        if("bid".equals(appId)){
            myTender = BusinessDataServiceHelper.loadSingle(myTenderId, "ten_mytender",
                    "bidproject,entry,entry.projectsection,entry.sectionstatus");
        }else if("rebm".equals(appId)){
            myTender = BusinessDataServiceHelper.loadSingle(myTenderId, "resp_mytender",
                    "bidproject,entry,entry.projectsection,entry.sectionstatus");
        }
        // The project form is resolved through FormTypeConstants for this class, and only
        // enablemultisection is loaded.
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(projectId,
                FormTypeConstants.getFormConstant("project", this.getClass()), "enablemultisection");
        Boolean enableMultiSection = bidProject.getBoolean("enablemultisection");
        List<Map<String, String>> list = new ArrayList<Map<String, String>>(100);
        // With no tender record the list stays empty, and the project flag read above goes unused.
        if (myTender != null) {
            DynamicObjectCollection entryColll = myTender.getDynamicObjectCollection("entry");
            Set<String> set = new HashSet<>(100);
            for (int i = 0; i < entryColll.size(); i++) {
                Object projectSectionId = entryColll.get(i).get("projectsection_id");
                set.add(projectSectionId.toString());// 放入标段id, 用作转换为真实标段名
            }
            // Section ids are collected into a set so each f7 section record is loaded once.
            QFilter filter = new QFilter("id", "in", set);
            DynamicObject[] projectSection = null;
            if("bid".equals(appId)){
                projectSection = BusinessDataServiceHelper.load("ten_projectsection_f7",
                        "sectionname", new QFilter[] {filter});
            }else if("rebm".equals(appId)){
                projectSection = BusinessDataServiceHelper.load("resp_projectsection_f7",
                        "sectionname", new QFilter[] {filter});
            }
            for (int i = 0; i < entryColll.size(); i++) {
                DynamicObject entry = entryColll.get(i);
                Object projectSectionId = entry.get("projectsection_id");
                String tempProjectSectionId = projectSectionId.toString();
                Object sectionStatus = entry.get("sectionstatus");
                String pk = entry.getPkValue().toString();

                // UNINVITED entries are left out. The comparison calls equals on the status, so
                // each entry needs a non-null sectionstatus.
                if (!sectionStatus.equals("UNINVITED")) {
                    Map<String, String> map = new HashMap<>();
                    map.put("id", pk);// 分录id
                    map.put("projectSectionId", tempProjectSectionId);
                    map.put("enablemultisection", enableMultiSection.toString());
                    // Name lookup is a linear scan over the loaded sections. An id with no loaded
                    // record leaves the "name" key absent.
                    if (projectSection != null) {
                        for (int j = 0, length = projectSection.length; j < length; j++) {
                            if (projectSection[j].getPkValue().toString().equals(tempProjectSectionId)) {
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
     * 
     * @Description 设置源头账单到开标账单
     * @param newOne
     */
    protected void setSourceBillData(DynamicObject newOne, String appId) {
        // bidproject must already be set on the bill; saveBidOpen sets it before calling.
        Object bidProjectId = newOne.getDynamicObject("bidproject").getPkValue();
        // Earliest publish notice not in INVALID status: source of bidpublishid and, if set,
        // supplierinvitationid.
        QFilter publishFilter =
                new QFilter("bidproject", "=", bidProjectId).and("billstatus", "!=", BillStatusEnum.INVALID.getVal());

        // Previous openings are bills of the same project in INVALIDXX status; the newest one is
        // carried over.
        QFilter openFilter = new QFilter("bidproject", "=", bidProjectId)
                        .and("billstatus", "=", BillStatusEnum.INVALIDXX.getVal());
        // Technical and business bills only pick up history of their own type. A MULTI or untyped
        // bill adds no type condition, so any invalidated bill can match.
        if (StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), newOne.getString("opentype"))) {
            openFilter.and(new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
        } else if (StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), newOne.getString("opentype"))) {
            openFilter.and(new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()));

        }
        String bidPublishForm = "bid_bidpublish";
        String bidOpenForm = "bid_bidopen";
        if("rebm".equals(appId)){
            bidPublishForm = "rebm_bidpublish";
            bidOpenForm = "rebm_bidopen";
        }
        // Sorted ascending, so index 0 is the first publish notice created.
        DynamicObject[] bidPublishColl = BusinessDataServiceHelper.load(bidPublishForm, "id,supplierinvitationid",
                publishFilter.toArray(), "createtime asc");
        // Sorted descending, so index 0 is the latest invalidated opening.
        DynamicObjectCollection bidOpenHistoryArray = QueryServiceHelper.query(bidOpenForm,"id",
                        openFilter.toArray(), "createtime desc");
        // With no publish notice, bidpublishid and supplierinvitationid stay unset.
        if (bidPublishColl.length > 0) {
            DynamicObject bidPublish = bidPublishColl[0];
            if (bidPublish.get("supplierinvitationid") != null) {
                // 设置供应商名单直接投标到开标账单
                newOne.set("supplierinvitationid",
                        bidPublish.getDynamicObject("supplierinvitationid").getPkValue());
            }
            // 设置源头公告到开标账单
            newOne.set("bidpublishid", bidPublish.get("id"));
        }

        // Only a project re-opened after invalidation has history. Without it the bill keeps what
        // saveBidOpen built, and no prices, bustalk or clarification data are applied.
        if (bidOpenHistoryArray.size() != 0) {
            DynamicObject bidopenHistory = BusinessDataServiceHelper.loadSingle(
                    bidOpenHistoryArray.get(0).getLong("id"), bidOpenForm);
            // 只关联最新的开标ID
            newOne.set("sourcebillid", bidopenHistory.get("id"));

            // 设置开标数据信息
            setTenInfo(newOne, bidopenHistory, appId);

        }

    }

    protected void setTenInfo(DynamicObject newOne, DynamicObject bidOpenHistory, String appId) {
        // Carry-over order: header, experts and evaluation items first, then per-section supplier
        // data, then bustalk prices, and bottom-price sections last. A bustalk match overrides
        // both the previous-round price and the clarification price.
        DynamicObjectCollection bidSectionList = newOne.getDynamicObjectCollection("bidsection");
        DynamicObjectCollection bidSectionHisList = bidOpenHistory.getDynamicObjectCollection("bidsection");
        //1.设置顶部信息
        setTopInfo(newOne, bidOpenHistory);
        //2.设置评标专家信息
        setProficientInfo(newOne, bidOpenHistory);
        //3.设置评标项目信息
        setEvalItemInfo(newOne, bidOpenHistory);

        // Built once per bill: section name to suppliers that needed no bid and did not tender,
        // according to the first publish notice.
        Map<String,Map<Long,Boolean>> map = getPublishSectionNameAndSupplierId(appId,newOne.getDynamicObject("bidproject"));
        //4.遍历标段信息
        bidSectionList.forEach(bidSection -> {
            // Sections are matched to history by exact section name. A section with no match keeps
            // the values saveBidOpen gave it.
            Optional<DynamicObject> bidSectionAny = bidSectionHisList.stream().filter(item -> {
                return item.getString("sectionname").equals(bidSection.getString("sectionname"));
            }).findAny();
            if (bidSectionAny.isPresent()) {
                String opentype = newOne.getString("opentype");
                // The bill's opentype is passed so clarification data is limited to technical-only
                // or business/multi entries.
                updateTenInfo(bidSection, bidSectionAny.get(), appId,newOne.getDynamicObject("bidproject"),opentype,map);
            }
        });

        // 设置伴随商务变更信息
        this.setBusPriceNew(newOne, appId);
        //5.拷贝上轮开标的底价信息
        setBottomSection(bidOpenHistory, newOne, appId);
		
    }

    protected void updateTenInfo(DynamicObject bidSection, DynamicObject bidSectionHis, String appId, DynamicObject bidproject, String opentype, Map<String,Map<Long,Boolean>> map) {
        // Each new supplier row is paired with the first history row for the same supplier pk;
        // every supplier row needs a supplier set.
        DynamicObjectCollection supplierEntryList = bidSection.getDynamicObjectCollection("supplierentry");
        DynamicObjectCollection supplierEntryHisList = bidSectionHis.getDynamicObjectCollection("supplierentry");
        DynamicObjectCollection supplierDetailList = bidSection.getDynamicObjectCollection("supplierdetail");
        supplierEntryList.forEach(supplierEntry -> {
            Optional<DynamicObject> supplierEntryHisOptional = supplierEntryHisList.stream().filter(item -> {
                return item.getDynamicObject("supplier").getPkValue().equals(supplierEntry.getDynamicObject("supplier").getPkValue());
            }).findAny();
            // Only tendered suppliers found in the previous round get that round's prices,
            // attachments and details, followed by clarification overrides.
            boolean isTender = supplierEntry.getBoolean("supplier_istender");
            if (isTender) {
                if (supplierEntryHisOptional.isPresent()) {
                    DynamicObject supplierEntryHis = supplierEntryHisOptional.get();
                    this.setOpenPrice(supplierEntry,supplierEntryHis,bidSection, bidSectionHis,appId);
                    this.setQuestionPrice(bidSection,supplierEntry, appId,bidproject,supplierDetailList,opentype);
                }
            }
        });
        // 无需投标且未投标的供应商，带入上轮的未投标信息
        String sectionName = bidSection.getString("sectionname");
        // A section missing from the publish map gives null, and then no untender data is copied
        // for that section.
        Map<Long,Boolean> supplierIdAndStrategy = map.get(sectionName);
        for(DynamicObject supplierEntry : supplierEntryList) {
            Object supplierId = supplierEntry.getDynamicObject("supplier").getPkValue();
            for(DynamicObject supplierEntryHis : supplierEntryHisList) {
                // Untender flag, type, reason and attachments are copied only for suppliers in
                // both rounds that the publish notice lists as UNNEEDBID and UNTENDERED.
                if(supplierEntryHis.getDynamicObject("supplier").getPkValue().equals(supplierId) && supplierIdAndStrategy != null && supplierIdAndStrategy.containsKey(supplierId)) {
                    //在标段中设置相关数据
                    supplierEntry.set("untenderflag", supplierEntryHis.get("untenderflag"));
                    supplierEntry.set("untendertype", supplierEntryHis.get("untendertype"));
                    supplierEntry.set("untenderreason", supplierEntryHis.get("untenderreason"));
                    copyAttach(supplierEntry.getDynamicObjectCollection("untenderattach"),supplierEntryHis.getDynamicObjectCollection("untenderattach"));
                }
            }
        }
    }
    /**
     * 按标段名获取公告中无需投标且未投标的供应商id
     * @param appId
     * @param bidproject
     * @return
     */
    public Map<String, Map<Long, Boolean>> getPublishSectionNameAndSupplierId(String appId, DynamicObject bidproject) {
        // Every app id other than "rebm" reads bid_bidpublish.
        String bidpublishName = "bid_bidpublish";
        String bidopenName = "bid_bidopen";
        if(appId.equals("rebm")) {
            bidpublishName = "rebm_bidpublish";
            bidopenName = "rebm_bidopen";
        }
        // Keys are section names, and each value maps supplier id to TRUE.
        Map<String,Map<Long,Boolean>> map = new HashMap<>();
        QFilter publishFilter =
                new QFilter("bidproject", "=", bidproject.getPkValue()).and("billstatus", "!=", BillStatusEnum.INVALID.getVal());
        // Reads the first publish notice created that is not INVALID, the same one
        // setSourceBillData links.
        DynamicObject[] bidpublishColl = BusinessDataServiceHelper.load(bidpublishName, "id,supplierinvitationid,bidsection.sectionname,supplierentry.supplier,supplierentry.supplier,supplierentry.tenderstrategy,supplierentry.tenderstatus",
                publishFilter.toArray(), "createtime asc");
        // Without a publish notice the map is empty, and updateTenInfo copies no untender data.
        if(bidpublishColl.length > 0) {
            DynamicObject bidpublish = bidpublishColl[0];
            DynamicObjectCollection sectionColl = bidpublish.getDynamicObjectCollection("bidsection");
            for(DynamicObject section : sectionColl) {
                Map <Long,Boolean> supplierIdAndStrategyMap = new HashMap<>();
                String sectionName = section.getString("sectionname");
                DynamicObjectCollection supplierEntryColl = section.getDynamicObjectCollection("supplierentry");
                // Every section gets an entry, even an empty map. A repeated section name keeps
                // only the last section's map.
                for(DynamicObject supplierEntry : supplierEntryColl) {
                    String tenderStrategy = supplierEntry.getString("tenderstrategy");
                    String tenderStatus = supplierEntry.getString("tenderstatus");
                    Long supplierId = supplierEntry.getDynamicObject("supplier").getLong("id");
                    // Both strategy "UNNEEDBID" and status "UNTENDERED" are required; for example
                    // UNNEEDBID with TENDERED is left out.
                    if( StringUtils.isNotEmpty(tenderStrategy) &&  StringUtils.isNotEmpty(tenderStatus)
                            && tenderStrategy.equals("UNNEEDBID") && tenderStatus.equals("UNTENDERED")) {
                        supplierIdAndStrategyMap.put(supplierId,Boolean.TRUE);
                    }

                }
                map.put(sectionName,supplierIdAndStrategyMap);
            }
        }
        return map;
    }
    /**
     * @Description 将源开标单的底价标段信息拷贝到目标开标单，并汇总定审金额为底价
     *
     * @param curOpenBill 源开标单
     * @param  targetOpen 目标开标单
     */
    public static void setBottomSection(DynamicObject curOpenBill, DynamicObject targetOpen,String appId){
        // Rebuilds the target's bottom-price sections from the source and sets baseprice to the
        // sum of every copied finalauditamount. With no source sections, the target's baseprice is
        // left as it was.
        DynamicObjectCollection targetBottomSectionEntryCol =
                targetOpen.getDynamicObjectCollection("bottomsection");
        DynamicObjectCollection curOpenBottomSectionSectionEntryCol =
                curOpenBill.getDynamicObjectCollection("bottomsection");

        // Clearing first makes the target an exact copy in source order, whatever it held before.
        targetBottomSectionEntryCol.clear();
        // The running total spans all sections. For example, section A rows of 100 and 50 plus
        // section B's 30 give 180.
        BigDecimal basePrice = BigDecimal.ZERO;
        // First pass creates one empty target row for each source section, holding only its name.
        for (DynamicObject sourceBottomSectionSectionEntry : curOpenBottomSectionSectionEntryCol) {// 遍历标段
            DynamicObject tempBottomSectionEntry = targetBottomSectionEntryCol.addNew();
            tempBottomSectionEntry.set("botsectionname",
                    sourceBottomSectionSectionEntry.get("botsectionname"));
        }
        // Second pass fills each target section from the source section with the same name.
        for (DynamicObject sourceBottomSectionSectionEntry : curOpenBottomSectionSectionEntryCol) {
            //标段信息的获取
            String curSectionName = sourceBottomSectionSectionEntry.getString("botsectionname");
            //设置底价
            //1.获取对应的底价标段分录
            for (DynamicObject tempBottomSectionEntry : targetBottomSectionEntryCol) {
                String sectionName = tempBottomSectionEntry.getString("botsectionname");
                // Names are compared with StringUtils.equals, so two null names also count as a
                // match.
                if(!StringUtils.equals(curSectionName,sectionName))
                    continue;
                //1.1 获取当前底价明细列表
                DynamicObjectCollection supplierEntry =
                        tempBottomSectionEntry.getDynamicObjectCollection("bottomentry");
                DynamicObjectCollection sourceSupplierEntry =
                        sourceBottomSectionSectionEntry.getDynamicObjectCollection("bottomentry");
                // The freshly added target row has no detail rows yet; clearing keeps the copy
                // exact if a name appears twice.
                supplierEntry.clear();
                //2.遍历源底价明细列表
                for (DynamicObject curSupplierEntryRow : sourceSupplierEntry) {
                    //2.1 新增行
                    DynamicObject supplierEntryRow = supplierEntry.addNew();
                    supplierEntryRow.set("botpurentrycontent", curSupplierEntryRow.get("botpurentrycontent"));
                    supplierEntryRow.set("botpurentryproject", curSupplierEntryRow.get("botpurentryproject"));
                    supplierEntryRow.set("botmaterialid", curSupplierEntryRow.get("botmaterialid"));//物料编码
                    supplierEntryRow.set("botcontrolamount", curSupplierEntryRow.get("botcontrolamount"));//控制金额
                    supplierEntryRow.set("botcontrolvat", curSupplierEntryRow.get("botcontrolvat"));//控制金额(含税)
                    supplierEntryRow.set("botctrlamtexceptvat", curSupplierEntryRow.get("botctrlamtexceptvat"));//控制金额(不含税)
                    supplierEntryRow.set("declareamount", curSupplierEntryRow.get("declareamount"));//初审送审金额
                    supplierEntryRow.set("finalauditamount", curSupplierEntryRow.get("finalauditamount"));//定审金额
                    supplierEntryRow.set("botqty", curSupplierEntryRow.get("botqty"));//数量
                    supplierEntryRow.set("planamount", curSupplierEntryRow.get("planamount"));//计划金额
                    supplierEntryRow.set("nottaxplanamount", curSupplierEntryRow.get("nottaxplanamount"));//不含税计划金额
                    supplierEntryRow.set("botmaterialdes", curSupplierEntryRow.get("botmaterialdes"));//物料描述
                    // finalauditamount, the final audited amount, is what the base price adds up.
                    basePrice = basePrice.add(curSupplierEntryRow.getBigDecimal("finalauditamount"));
                    // 关联清单编码 关联清单名称 关联资源单项
                    if(StringUtils.equals("rebm",appId)) {
                        supplierEntryRow.set("botlistnumber", curSupplierEntryRow.get("botlistnumber"));//关联清单编码
                        supplierEntryRow.set("botlistname", curSupplierEntryRow.get("botlistname"));//关联清单名称
                        supplierEntryRow.set("botresourceitem", curSupplierEntryRow.get("botresourceitem"));
                    }
                }
            }
            // Set after each source section, so the last assignment holds the total over all
            // sections.
            targetOpen.set("baseprice", basePrice);

        }


    }
    /**
     * 将上轮开标的供应商报价信息、附件和报价明细拷贝到当前开标单
     * @param supplierentry 待设置的供应商列表
     * @param supplierentryHis 上轮开标账单的开标供应商列表
     * @param bidsection 待设置的标段
     * @param bidsectionHis 上轮开标账单的标段
     * @param appId
     */
    protected void setOpenPrice(DynamicObject supplierentry, DynamicObject supplierentryHis, DynamicObject bidsection, DynamicObject bidsectionHis,String appId) {
        //1.设置供应商基本信息
        Object thisSupplierPK = supplierentry.getDynamicObject("supplier").getPkValue();
        // Carries the previous round's deposit, tender date, invalid reason, manager and workday
        // onto the new supplier row.
        supplierentry.set("supplier_deposittype", supplierentryHis.get("supplier_deposittype"));
        supplierentry.set("supplier_deposit", supplierentryHis.get("supplier_deposit"));
        supplierentry.set("supplier_tenderdate", supplierentryHis.get("supplier_tenderdate"));
        supplierentry.set("supplier_invalidreason", supplierentryHis.get("supplier_invalidreason"));
        supplierentry.set("supplier_manager", supplierentryHis.get("supplier_manager"));
        supplierentry.set("supplier_workday", supplierentryHis.get("supplier_workday"));
        // 拷贝上轮开标的附件列表
        copyAttach(supplierentry.getDynamicObjectCollection("supplier_techattach"),
                supplierentryHis.getDynamicObjectCollection("supplier_techattach"));
        // copyAttach appends, so these lists end up as a copy only because the freshly built row
        // starts with none.
        copyAttach(supplierentry.getDynamicObjectCollection("supplier_comattach"),
                supplierentryHis.getDynamicObjectCollection("supplier_comattach"));
        copyAttach(supplierentry.getDynamicObjectCollection("supplier_tenattach"),
                supplierentryHis.getDynamicObjectCollection("supplier_tenattach"));
        copyAttach(supplierentry.getDynamicObjectCollection("supplier_otherattach"),
                supplierentryHis.getDynamicObjectCollection("supplier_otherattach"));

        // The previous round's prices and rates are copied without conversion; clarification data
        // may overwrite them right after.
        supplierentry.set("supplier_tenderprice", supplierentryHis.get("supplier_tenderprice"));
        supplierentry.set("supplier_taxrate", supplierentryHis.getBigDecimal("supplier_taxrate"));
        supplierentry.set("supplier_pricevat", supplierentryHis.get("supplier_pricevat"));
        supplierentry.set("supplier_exceptvat", supplierentryHis.get("supplier_exceptvat"));
        supplierentry.set("supplier_rate", supplierentryHis.get("supplier_rate"));
        supplierentry.set("purdetail", supplierentryHis.get("purdetail"));
        supplierentry.set("supplier_illustration", supplierentryHis.get("supplier_illustration"));
        supplierentry.set("supplier_comment", supplierentryHis.get("supplier_comment"));
        //1.2 报价明细列表
        DynamicObjectCollection supplierDetailHisColl = bidsectionHis.getDynamicObjectCollection("supplierdetail");
        // Detail rows of all suppliers share one collection per section, so rows are told apart by
        // pursupplier.
        DynamicObjectCollection supplierDetailColl = bidsection.getDynamicObjectCollection("supplierdetail");
        //1.3 先删除bidsection下的当前供应商的所有明细
        for (Iterator<DynamicObject> iterator = supplierDetailColl.iterator(); iterator.hasNext();) {
            // An explicit iterator is used so rows can be removed while walking the collection;
            // removing inside a for-each loop would fail.
            DynamicObject it = iterator.next();
            if (it.getDynamicObject("pursupplier").getPkValue().equals(thisSupplierPK)){
                iterator.remove();
            }
        }
        //1.4 再将上轮开标中当前供应商的明细拷贝过来
        for (DynamicObject supplierDetailHisRow : supplierDetailHisColl) {
            // Only this supplier's previous-round rows are copied, and they keep their old seq
            // values.
            if(supplierDetailHisRow.getDynamicObject("pursupplier").getPkValue().equals(thisSupplierPK)){
                DynamicObject addNew = supplierDetailColl.addNew();
                addNew.set("seq", supplierDetailHisRow.get("seq"));
                addNew.set("pursupplier", supplierDetailHisRow.get("pursupplier"));
                addNew.set("purentrycontent", supplierDetailHisRow.get("purentrycontent"));
                addNew.set("purentryproject", supplierDetailHisRow.get("purentryproject"));
                addNew.set("materialid", supplierDetailHisRow.get("materialid"));
                addNew.set("materialdes", supplierDetailHisRow.get("materialdes"));
                addNew.set("qty", supplierDetailHisRow.get("qty"));
                addNew.set("inclutaxprice", supplierDetailHisRow.get("inclutaxprice"));
                addNew.set("inclutaxamount", supplierDetailHisRow.get("inclutaxamount"));
                addNew.set("bd_taxrate", supplierDetailHisRow.get("bd_taxrate"));
                addNew.set("taxrate", supplierDetailHisRow.get("taxrate"));
                addNew.set("taxamount", supplierDetailHisRow.get("taxamount"));
                addNew.set("excepttaxamount", supplierDetailHisRow.get("excepttaxamount"));
                addNew.set("costrate", supplierDetailHisRow.get("costrate"));
                // 关联清单编码 关联清单名称 关联资源单项
                if(StringUtils.equals("rebm",appId)) {
                    addNew.set("listnumber", supplierDetailHisRow.get("listnumber"));//关联清单编码
                    addNew.set("listname", supplierDetailHisRow.get("listname"));//关联清单名称
                    addNew.set("resourceitem", supplierDetailHisRow.get("resourceitem"));
                }
            }

        }


    }
/**
 * 拷贝附件列表
 * @param newAttachFiles
 * @param oldAttachFiles
 */
    protected void copyAttach(DynamicObjectCollection newAttachFiles, DynamicObjectCollection oldAttachFiles) {
        // Adds one row per old attachment, pointing at the same base attachment record in
        // fbasedataid. Existing rows in the target are kept.
        oldAttachFiles.stream().forEach(item ->{
            DynamicObject inviteAttach = newAttachFiles.addNew();
            inviteAttach.set("fbasedataid",item.getDynamicObject("fbasedataid"));
        });
    }

    /**
     * 将伴随商务中的报价、附件和明细更新到开标单，并标记伴随商务已带入
     * @param newOne
     * @param appId
     */
    public void setBusPriceNew(DynamicObject newOne, String appId) {
        // Overlays prices from audited or completed bustalk bills not yet applied, then marks
        // those bills as applied.
        DynamicObject bidProject = newOne.getDynamicObject("bidproject");
        //如果不是伴随商务，直接退出
        boolean isBidBusTalk = bidProject.getBoolean("bidbustalk");
        // Projects without accompanying business talks keep their carried-over prices untouched.
        if (!isBidBusTalk) return;
        // 如果当前项目启用的是伴随商务，那么需要对更改之后的供应商设置并生效
        QFilter qFilter = new QFilter("bidproject.id", "=", bidProject.getPkValue());
        // Only AUDITED or COMPLETE bustalk bills are used.
        qFilter.and(
                new QFilter("billstatus", "=", BillStatusEnum.AUDITED.getVal())
                        .or(
                                new QFilter("billstatus", "=", BillStatusEnum.COMPLETE.getVal())
                        )
        );
        // "Not yet applied" means is_again_bidding is "0" or a blank. The stamp of "1" below
        // removes a bill from later rounds.
        qFilter.and(
                new QFilter("is_again_bidding", "=", "0")
                        .or(
                                new QFilter("is_again_bidding", "=", ' ')
                        )
        );
        // Sorted by judge_num ascending. Later bills overwrite earlier ones in the maps, so the
        // highest judge_num wins for each supplier and detail row.
        DynamicObjectCollection busTalkList = QueryServiceHelper.query("bid_bustalk", "id,billstatus,is_again_bidding",new QFilter[]{qFilter},"judge_num asc");
        // busSupMap key is section name followed by supplier id, for example "Lot A" and 1001 give
        // "Lot A1001". busSupDetailMap uses createKey.
        HashMap<String, DynamicObject> busSupMap = new HashMap<>();
        HashMap<String, DynamicObject> busSupDetailMap = new HashMap<>();
        // With no matching bustalk bill, nothing changes and nothing is marked.
        if (!CollectionUtils.isEmpty(busTalkList)) {
            List<DynamicObject> allBusTalkList = new ArrayList<>();
            for (DynamicObject b : busTalkList) {
                DynamicObject bb = null;
                // "rebm" bustalk bills are loaded straight from rebm_bustalk; other apps go
                // through the bustalk service.
                if (StringUtils.equals("rebm", appId)) {
                    bb = BusinessDataServiceHelper.loadSingle(b.getLong("id"), "rebm_bustalk");
                } else {
                    bb = bidBustalkService.getBustalkById(b.getLong("id"));
                }
                DynamicObjectCollection bidBusSections = bb.getDynamicObjectCollection("bidsection");
                //判断是否有标段信息，没有直接跳过
                if (!CollectionUtils.isEmpty(bidBusSections)) {
                    //如果有信息直接开始遍历
                    for (DynamicObject bidBusSection : bidBusSections) {
                        String sectionName = bidBusSection.getString("sectionname");
                        DynamicObjectCollection supplierEntryList = bidBusSection.getDynamicObjectCollection("supplierentry");
                        for (DynamicObject supplierEntry : supplierEntryList) {
                            DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                            if (supplier != null) {
                                // Supplier rows without a supplier are left out of the map.
                                busSupMap.put(sectionName + supplier.getString("id"), supplierEntry);
                            }
                        }
                        // 明细列表数据
                        DynamicObjectCollection supplierDetailList = bidBusSection.getDynamicObjectCollection("supplierdetail");
                        for(DynamicObject supplierDetail : supplierDetailList) {
                            // Detail keys must be built the same way as for the opening bill's
                            // rows below, or no match is found.
                            String  key = createKey(bidBusSection, supplierDetail,appId);
                            busSupDetailMap.put(key,supplierDetail);
                        }
                    }
                }
                allBusTalkList.add(bb);
            }

            // Applies the overrides section by section, matching on the opening bill's section
            // names.
            DynamicObjectCollection bidSectionList = newOne.getDynamicObjectCollection("bidsection");
            for (DynamicObject bidSection : bidSectionList) {
                String sectionName = bidSection.getString("sectionname");
                DynamicObjectCollection supplierEntryList = bidSection.getDynamicObjectCollection("supplierentry");
                for (DynamicObject supplierEntry : supplierEntryList) {
                    DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                    // An empty map means no bustalk supplier rows were collected, so price
                    // overrides are skipped.
                    if (supplier != null && !CollectionUtils.isEmpty(busSupMap)) {
                        DynamicObject supplierEntryBus = busSupMap.get(sectionName + supplier.getString("id"));
                        if (supplierEntryBus != null) {
                            supplierEntryBus.getDynamicObject("supplier");
                            // Bustalk field names differ from the opening bill's: new_price feeds
                            // the tender price, bus_exceptvat the price excluding VAT, and newrate
                            // the rate.
                            supplierEntry.set("supplier_tenderprice", supplierEntryBus.getBigDecimal("new_price"));
                            supplierEntry.set("supplier_taxrate", supplierEntryBus.getBigDecimal("taxrate"));
                            supplierEntry.set("supplier_pricevat", supplierEntryBus.get("pricevat"));
                            supplierEntry.set("supplier_exceptvat", supplierEntryBus.getBigDecimal("bus_exceptvat"));
                            supplierEntry.set("supplier_rate", supplierEntryBus.get("newrate"));
                            supplierEntry.set("purdetail", supplierEntryBus.get("purdetail"));
                            // New technical and business attachments are appended next to those
                            // carried over from the previous round.
                            copyAttach(supplierEntry.getDynamicObjectCollection("supplier_techattach"),supplierEntryBus.getDynamicObjectCollection("technology_new"));
                            copyAttach(supplierEntry.getDynamicObjectCollection("supplier_comattach"),supplierEntryBus.getDynamicObjectCollection("business_new"));
                        }
                    }
                }
                DynamicObjectCollection supplierDetailList = bidSection.getDynamicObjectCollection("supplierdetail");
                // Every detail row is looked up; rows without a bustalk match are left unchanged.
                supplierDetailList.stream().forEach(item -> {
                    String key = createKey(bidSection, item, appId);
                    DynamicObject supplierDetailBus = busSupDetailMap.get(key);
                    updateSupplierDetailBusNew(supplierDetailBus, item);
                });
            }
            // Each loaded bustalk bill is stamped "1", even if none of its rows matched this
            // opening, and all of them are saved in one update.
            if (!CollectionUtils.isEmpty(allBusTalkList)) {
                for (DynamicObject b : allBusTalkList) {
                    b.set("is_again_bidding", "1");
                }
                DynamicObject[] allBusTalkArray = new DynamicObject[allBusTalkList.size()];
                allBusTalkList.toArray(allBusTalkArray);
                SaveServiceHelper.update(allBusTalkArray);
            }
        }

    }

    protected String createKey(DynamicObject bidBusSection, DynamicObject supplierDetail,String appId) {
        // Fields are joined with "|", and null parts become empty strings. For example, section
        // "Lot A", supplier 1001, content "pipe", material 3003, no project entry and description
        // "DN50" give "Lot A|1001|pipe|3003||DN50".
        StringJoiner stringJoiner = new StringJoiner("|");
        stringJoiner.add(bidBusSection.getString("sectionname"));
        stringJoiner.add(supplierDetail.getDynamicObject("pursupplier") == null ? "" : supplierDetail.getDynamicObject("pursupplier").getString("id"));
        stringJoiner.add(StringUtils.isEmpty(supplierDetail.getString("purentrycontent")) ? "" : supplierDetail.getString("purentrycontent"));
        stringJoiner.add(supplierDetail.getDynamicObject("materialid") == null ? "" : supplierDetail.getDynamicObject("materialid").getString("id"));
        stringJoiner.add(supplierDetail.getDynamicObject("purentryproject") == null ? "" : supplierDetail.getDynamicObject("purentryproject").getString("id"));
        // Material description is part of the key, so a changed description stops the bustalk
        // detail from matching.
        stringJoiner.add(supplierDetail.getString("materialdes") == null ? "" : supplierDetail.getString("materialdes"));
        if ("rebm".equals(appId)) {
            stringJoiner.add(supplierDetail.getDynamicObject("resourceitem") == null ? "" : supplierDetail.getDynamicObject("resourceitem").getString("id"));
        }
        // This format differs from getDetailKey's, so keys from the two methods cannot be compared
        // with each other.
        return stringJoiner.toString();

    }

    /**
    * @Description 设置伴随商务
    * @param   bidsection 开标账单的标段
    * @param    supplierEntry  开标账单的投标供应商
    * @param    appId 应用标识
    * @return  void
    */
    protected void setBusPrice(DynamicObject bidsection, DynamicObject supplierEntry, String appId,
            DynamicObject bidproject,DynamicObjectCollection supplierDetailList) {

        // 获取是否伴随商务判断是否更新商务数据
        boolean isBidbustalk = bidproject.getBoolean("bidbustalk");
        // Per-supplier variant of the bustalk overlay: checks each bustalk bill of the project in
        // judge_num order for this section and supplier.
        if (!isBidbustalk) {
            return;
        }

        // The service lookup takes the project id as a long, parsed from the primary key's text.
        DynamicObjectCollection bustalkList = bidBustalkService.findBustalkByBidprojectId(
                (Long.parseLong(bidproject.getPkValue().toString())),"judge_num asc");

        for (DynamicObject b : bustalkList) {
            DynamicObject bb = null;
            if(StringUtils.equals("rebm",appId)){
                bb = BusinessDataServiceHelper.loadSingle(b.getLong("id"),"rebm_bustalk");
            }else{
                bb = bidBustalkService.getBustalkById(b.getLong("id"));
            }

                // Only bills with is_again_bidding exactly "0" are used; a blank is skipped here,
                // unlike in setBusPriceNew.
                if (!"0".equals(bb.getString("is_again_bidding"))) {
                    continue;
                }

            DynamicObjectCollection bidsections = bb.getDynamicObjectCollection("bidsection");
            // 获取当前标段
            Optional<DynamicObject> busSectionOptional =
                    bidsections.stream().filter(item -> item.getString("sectionname").equals(bidsection.getString("sectionname"))).findAny();

            // Sections are matched by name; if the section is missing, no price is copied, but the
            // bill is still stamped below.
            if (busSectionOptional.isPresent()) {
                DynamicObject busSection = busSectionOptional.get();
                DynamicObjectCollection supplierEntrys = busSection.getDynamicObjectCollection("supplierentry");

                // 将当前标段内的供应商要跟新的数据进行更新
                DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                supplierEntrys.stream().forEach(supplierEntryBus -> {
                    DynamicObject supplierBus = supplierEntryBus.getDynamicObject("supplier");

                    // Bustalk suppliers are matched by primary key, so each supplier row on both
                    // sides needs a supplier set.
                    if (supplierBus.getPkValue().equals(supplier.getPkValue())) {
                        supplierEntry.set("supplier_tenderprice", supplierEntryBus.getBigDecimal("new_price")); // 投标报价
                        supplierEntry.set("supplier_taxrate", supplierEntryBus.getBigDecimal("taxrate")); // 增值税率
                        supplierEntry.set("supplier_pricevat", supplierEntryBus.get("pricevat")); // 投标报价(含增值税)
                        supplierEntry.set("supplier_exceptvat",
                                supplierEntryBus.getBigDecimal("bus_exceptvat")); // 投标报价(不含增值税)
                        // Then only one detail row of this supplier, the one findAny returns, gets
                        // the bustalk totals through updateSupplierDetailBus.
                        supplierEntry.set("supplier_rate", supplierEntryBus.get("newrate")); // 工程费

                        // 更新明细的数据
                        supplierDetailList.stream()
                                .filter(item -> item.getDynamicObject("pursupplier").getPkValue()
                                        .equals(supplier.getPkValue()))
                                .findAny().ifPresent(item -> updateSupplierDetailBus(supplierEntryBus, item));

                        // 当前供应商的明细
                        supplierEntry.set("purdetail", supplierEntryBus.get("purdetail"));
                        // 设置附件
                        copyAttach(supplierEntry.getDynamicObjectCollection("supplier_techattach"),supplierEntryBus.getDynamicObjectCollection("technology_new"));
                        copyAttach(supplierEntry.getDynamicObjectCollection("supplier_comattach"),supplierEntryBus.getDynamicObjectCollection("business_new"));
                    }
                });
            }
            // Every bill that passed the check is stamped "1" and saved one by one, whether or not
            // it matched.
            bb.set("is_again_bidding", "1");
            SaveServiceHelper.update(bb);
        }

    }

    /**
     * @Description 更新投标明细内容
     * @param supplierEntryBus
     * @param supplierDetail
     */
    protected void updateSupplierDetailBus(DynamicObject supplierEntryBus, DynamicObject supplierDetail) {
        // Writes the bustalk supplier totals onto one detail row: new_price goes to the
        // tax-included amount, pricevat to the tax amount, bus_exceptvat to the amount excluding
        // tax, and newrate to costrate.
        supplierDetail.set("inclutaxamount", supplierEntryBus.getBigDecimal("new_price")); // 投标总价(单位)（含增值税）
        supplierDetail.set("taxrate", supplierEntryBus.get("taxrate")); // 增值税率（%）
        supplierDetail.set("taxamount", supplierEntryBus.get("pricevat")); // 投标总价(单位)（含增值税）
        supplierDetail.set("excepttaxamount", supplierEntryBus.getBigDecimal("bus_exceptvat")); // 投标总价(不含税)（元）
        supplierDetail.set("costrate", supplierEntryBus.get("newrate")); // 工程费率(%)
    }

    /**
     * @Description 更新明细内容
     * @param supplierDetailBus
     * @param supplierDetail
     */
    protected void updateSupplierDetailBusNew(DynamicObject supplierDetailBus, DynamicObject supplierDetail) {
        // A detail row with no bustalk counterpart is left unchanged.
        if(supplierDetailBus==null){
            return;
        }
        supplierDetail.set("inclutaxprice", supplierDetailBus.getBigDecimal("inclutaxprice"));//含税单价
        supplierDetail.set("inclutaxamount", supplierDetailBus.getBigDecimal("inclutaxamount")); // 投标总价(单位)（含增值税）
        // The tax rate comes from the bustalk detail field staxrate, while bd_taxrate is copied
        // under its own name.
        supplierDetail.set("taxrate", supplierDetailBus.get("staxrate")); // 增值税率
        supplierDetail.set("bd_taxrate", supplierDetailBus.get("bd_taxrate")); // 增值税率（%）
        supplierDetail.set("taxamount", supplierDetailBus.get("taxamount")); // 投标总价(单位)（含增值税）
        supplierDetail.set("excepttaxamount", supplierDetailBus.getBigDecimal("excepttaxamount")); // 投标总价(不含税)（元）
        supplierDetail.set("costrate", supplierDetailBus.get("costrate")); // 工程费率(%)
    }

    /**
     * @Description 将伴随商务的供应商文件拷贝至开标之中
     * @param supplierBus
     * @param supplier
     * @param supplierEntryBus
     * @param bidsection
     * @param type 拷贝的类型
     */
    protected void copyFileAtoBOfBus(DynamicObject supplierBus, DynamicObject supplier,
            DynamicObject supplierEntryBus, DynamicObject bidsection, String type, String appId) {
        // Gets or creates the supplier file record of the opening section; creating it saves it at
        // once, outside the transaction below.
        DynamicObject file = getSupplierFileDynamicObject(supplier, bidsection, type,appId);
        // The bustalk file is keyed by the bustalk supplier pk and the bustalk supplier entry pk
        // as section id.
        DynamicObject fileBus = getFileRecordBus(supplierBus.getPkValue(), supplierEntryBus.getPkValue(), type,
                "id,status",appId);
        // With no bustalk file, the opening's files stay as they are.
        if (fileBus != null) {
            // Removal and copy run in a separate transaction, so a failed copy does not leave the
            // opening's files deleted.
            try (final TXHandle h = TX.requiresNew()) {
                try {
                    // 删除当前文件
                    BidFileHelper.removeAllFile(appId+"_supplier_file", file.getPkValue(),
                            "attachmentpanelap");
                    // 复制文件
                    BidFileHelper.copyFileFromAToB("bid_bustalk_file",
                            fileBus.get("id"), "attachmentpanelap",
                            appId+"_supplier_file", file.getPkValue(),
                            "attachmentpanelap");
                } catch (Throwable ex) {
                    // Any error marks the transaction for rollback and is rethrown to the caller.
                    h.markRollback();
                    throw ex;
                }
            }
        }

    }

    /**
     * @Description 获取伴随商务文件的单据
     * @param supplierId
     * @param sectionId
     * @param type
     * @return
     */
    protected DynamicObject getFileRecordBus(Object supplierId, Object sectionId, String type,
            String selectFields,String appId) {
        // All three conditions must match, and bid_bustalk_file is queried whatever the app id.
        QFilter supplierFilter = new QFilter("supplierid", "=", supplierId);
        QFilter sectionFilter = new QFilter("sectionid", "=", sectionId);
        QFilter typeFilter = new QFilter("type", "=", type);

        // queryOne returns a plain row of the selected fields, or null when nothing matches.
        return QueryServiceHelper.queryOne("bid_bustalk_file", selectFields,
                new QFilter[] {supplierFilter, sectionFilter, typeFilter});
    }

    /**
     * @Description 设置询标/澄清中的数据
     * @param   bidsection 标段
     * @param   supplierEntry 供应商
     * @param   appId
     * @param   bidproject 投标项目
     * @return  void
     */

    protected void setQuestionPrice(DynamicObject bidsection, DynamicObject supplierEntry, String appId, DynamicObject bidproject,DynamicObjectCollection supplierDetailList,String opentype) {

        // Clarification overrides apply only to projects with bid evaluation enabled.
        boolean isBidEvaluation = bidproject.getBoolean("bidevaluation");
        // clarifyType stays empty unless a business or multi clarification is found below.
        String clarifyType = "";
        if (isBidEvaluation) {
            boolean enablemultisection = bidproject.getBoolean("enablemultisection");
            String sectionName = bidsection.getString("sectionname");
            DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
            // Fetches the newest clarified, not yet applied clarification of this supplier,
            // limited by section when the project has several sections.
            DynamicObject clarifyNewData = getDataFromlatestData(bidproject.getPkValue(), supplier.getPkValue(),
                    enablemultisection, sectionName,opentype);
            // 存在询标澄清数据时，取询标澄清中的报价
            if(clarifyNewData != null) {
            	  // 技术标的不设置报价
                if(!"TECHNICAL".equals(opentype)) {
                    // Field mapping as written: clarification tenderprice goes to the tender
                    // price, pricevat to supplier_taxrate, tax to supplier_pricevat, and
                    // notaxtenderprice to the price excluding VAT.
                    supplierEntry.set("supplier_tenderprice", clarifyNewData.getBigDecimal("tenderprice"));
                    supplierEntry.set("supplier_taxrate", clarifyNewData.getBigDecimal("pricevat"));
                    supplierEntry.set("supplier_pricevat", clarifyNewData.get("tax"));
                    supplierEntry.set("supplier_exceptvat", clarifyNewData.getBigDecimal("notaxtenderprice"));
                    supplierEntry.set("supplier_rate", clarifyNewData.get("rate"));
                    supplierEntry.set("supplier_manager", clarifyNewData.get("projectmanage"));
                    supplierEntry.set("supplier_workday", clarifyNewData.get("workday"));
                    
                    // A BUSSINESS clarification leaves the technical attachments alone; any other
                    // type replaces them.
                    clarifyType = clarifyNewData.getString("clarifytype");
                    // 商务标的不覆盖技术标
                    if(!"BUSSINESS".equals(clarifyType)) {
                        copyFileAtoB(clarifyNewData, supplierEntry, "supplier_techattach");
                    }
                    // copyFileAtoB clears each target list first, so commercial and other
                    // attachments are replaced, not appended.
                    copyFileAtoB(clarifyNewData, supplierEntry, "supplier_comattach");
                    copyFileAtoB(clarifyNewData, supplierEntry, "supplier_otherattach");
                    // Detail rows come only from the clarification section whose name matches this
                    // section, ignoring case.
                    DynamicObjectCollection clarifyBidsection = clarifyNewData.getDynamicObjectCollection("bidsection");
                    //设置报价明细
                    Map<String, DynamicObject> incluTaxPriceMap = new HashMap<>(16);
                    // Sections are walked with forEach, so return inside the lambda just skips a
                    // section with another name.
                    clarifyBidsection.forEach(section -> {
                        String sectionname = section.getString("sectionname");
                        if(!sectionname.equalsIgnoreCase(sectionName)){
                            return;
                        }
                        DynamicObjectCollection supplierdetail = section.getDynamicObjectCollection("supplierdetail");
                        supplierdetail.forEach(sup -> {
                            //key=标段名+明细标识
                            String detailKey = this.getDetailKey(sup, appId);
                            // Key is the section name followed by getDetailKey. Opening rows are
                            // looked up below with the same section name.
                            incluTaxPriceMap.put(sectionName + detailKey,sup);
                        });

                    });
                    // Only this supplier's detail rows are updated; rows without a matching
                    // clarification detail keep their values.
                    supplierDetailList.stream()
                            .filter(item -> item.getDynamicObject("pursupplier").getPkValue()
                                    .equals(supplier.getPkValue()))
                            .forEach(item->{
                                updateSupplierDetailIncluTaxPrice(item,incluTaxPriceMap,appId,sectionName);
                            });
                }else {
                    // Technical openings take only the technical attachments from the
                    // clarification, with no prices.
                    copyFileAtoB(clarifyNewData, supplierEntry, "supplier_techattach");
                }
                //设置标识
                clarifyNewData.set("is_again_bidding", "1");
                // Stamped "1" and saved, so the clarification is not applied again at a later
                // opening.
                SaveServiceHelper.update(clarifyNewData);
            }

        }

    }

    /**
     * 更新供应商报价明细
     * @param item 待更新的报价明细
     * @param incluTaxPriceMap 含税单价的map
     * @param appId
     * @param sectionname
     */
    protected void updateSupplierDetailIncluTaxPrice(DynamicObject item, Map<String, DynamicObject> incluTaxPriceMap, String appId, String sectionname) {
        // The key must be built exactly as in setQuestionPrice: section name followed by
        // getDetailKey.
        String detailKey = getDetailKey(item, appId);
        DynamicObject entryRow = incluTaxPriceMap.get(sectionname + detailKey);
        // Without a match the detail row keeps its carried-over prices.
        if(entryRow!=null){
            item.set("inclutaxprice", entryRow.getBigDecimal("inclutaxprice"));
            item.set("inclutaxamount", entryRow.getBigDecimal("inclutaxamount"));
            item.set("taxrate", entryRow.getBigDecimal("taxrate"));
            item.set("bd_taxrate", entryRow.get("bd_taxrate"));
            item.set("taxamount", entryRow.get("taxamount"));
            item.set("excepttaxamount", entryRow.getBigDecimal("excepttaxamount"));
            item.set("costrate", entryRow.get("costrate"));
        }

    }

    /**
     * 拼接明细行的唯一标识
     * @param sup 明细行分录
     * @param appId
     * @return
     */
    protected String getDetailKey(DynamicObject sup, String appId) {
        // Joins content, supplier pk, project entry pk, the "rebm" resource item and material pk
        // with no separator, skipping nulls. For example, "pipe", 1001 and material 3003 give
        // "pipe10013003".
        StringBuilder sb = new StringBuilder();
        String purentrycontent = sup.getString("purentrycontent");
        // A missing field adds nothing, so rows that differ only in which field is null can
        // produce the same key.
        if(purentrycontent!=null){
            sb.append(purentrycontent);
        }
        DynamicObject pursupplier = sup.getDynamicObject("pursupplier");
        if(pursupplier!=null){
            sb.append(pursupplier.getPkValue());
        }
        DynamicObject purentryproject = sup.getDynamicObject("purentryproject");
        if(purentryproject!=null){
            sb.append(purentryproject.getPkValue());
        }
        // Only "rebm" keys include the resource item, which is why the "rebm" clarification query
        // also selects it.
        if("rebm".equals(appId)){
            DynamicObject resourceitem = sup.getDynamicObject("resourceitem");
            if(resourceitem!=null){
                sb.append(resourceitem.getPkValue());
            }
        }
        // Material pk is added last, after the resource item.
        DynamicObject materialid = sup.getDynamicObject("materialid");
        if(materialid!=null){
            sb.append(materialid.getPkValue());
        }
        // No section name here; callers put it in front themselves.
        return sb.toString();

    }

    /**
     * 更新供应商报价明细
     * @param clarifyNewData
     * @param supplierDetail
     */
    protected void updateSupplierDetail(DynamicObject clarifyNewData, DynamicObject supplierDetail) {
        // Writes clarification header totals onto a detail row, using the same field mapping as
        // the supplier row in setQuestionPrice.
        supplierDetail.set("inclutaxamount", clarifyNewData.getBigDecimal("tenderprice"));
        supplierDetail.set("taxrate", clarifyNewData.getBigDecimal("pricevat"));
        supplierDetail.set("taxamount", clarifyNewData.get("tax"));
        supplierDetail.set("excepttaxamount", clarifyNewData.getBigDecimal("notaxtenderprice"));
        supplierDetail.set("costrate", clarifyNewData.get("rate"));
    }

    /**
     * @Description 将询标澄清单的附件拷贝到供应商分录的附件字段
     * @param   clarifyNewData
     * @param   supplierEntry
     * @param   type
     * @return  void
     */
    protected void copyFileAtoB(DynamicObject clarifyNewData, DynamicObject supplierEntry,String type) {
        // A null clarification leaves the supplier row's attachments untouched.
        if (clarifyNewData != null) {
            String attachment = "techattachment";
            // Maps the supplier attachment field to the clarification's attachment panel key.
            // Unknown field names fall back to techattachment.
            switch(type) {
            case "supplier_techattach":
            	attachment="techattachment";
            	break;
            case "supplier_comattach":
            	attachment="commercattachment";
            	break;
            case "supplier_otherattach":
            	attachment="otherattachment";
            	break;
            default :
            	break;
            }
            // 获取附件
            List<Map<String, Object>> attachmentList = AttachmentServiceHelper
                    .getAttachments(clarifyNewData.getDynamicObjectType().getName(), clarifyNewData.getPkValue(),
                            attachment);
            // The panel's attachment data is turned into attachment records that fbasedataid rows
            // can reference.
            List<DynamicObject> attachments = BidFileHelper.copyToEntryAttachment(attachmentList);
            DynamicObjectCollection inviteAttachFiles = supplierEntry.getDynamicObjectCollection(type);
            // Clearing before adding makes the supplier field an exact copy of the clarification
            // panel.
            inviteAttachFiles.clear();
            attachments.stream().forEach(item->{
                DynamicObject inviteAttach = inviteAttachFiles.addNew();
                inviteAttach.set("fbasedataid",item);
            });
        }

    }

    /**
     * @Description 将上轮开标的供应商文件拷贝到当前供应商文件
     * @param   supplierHis 之前供应商
     * @param   supplier 供应商
     * @param   bidsectionHis 之前标段
     * @param   bidsection 标段
     * @return  void
     */

    protected void copyFileAtoB(DynamicObject supplierHis, DynamicObject supplier,
            DynamicObject bidsectionHis, DynamicObject bidsection, String type, String appId) {
        // Gets or creates the new section's file record, then copies the files of the previous
        // round's record into it.
        DynamicObject file = getSupplierFileDynamicObject(supplier, bidsection, type,appId);

        // The previous record is looked up in bid_supplier_file by the history supplier pk and
        // history section pk, whatever the app.
        DynamicObject file4Tech = getOneFileRecordByIds(supplierHis.getPkValue(), bidsectionHis.getPkValue(), type,
                "id,status");
        // Without an earlier record nothing is copied. Unlike the bustalk variant, existing files
        // are not removed first.
        if (file4Tech != null) {
            try (final TXHandle h = TX.requiresNew()) {
                try {
                    // 复制文件
                    BidFileHelper.copyFileFromAToB(appId+"_supplier_file",
                            file4Tech.get("id"), "attachmentpanelap",
                            appId+"_supplier_file", file.getPkValue(),
                            "attachmentpanelap");
                } catch (Throwable ex) {
                    h.markRollback();
                    throw ex;
                }
            }
        }

    }

    /**
     * @Description 查询开标附件数据是否存在，如果存在则获取，否则新建一份
     * @param   supplier 供应商
     * @param   bidsection 标段
     * @param   type 类型
     * @return  kd.bos.dataentity.entity.DynamicObject
     */

    protected DynamicObject getSupplierFileDynamicObject(DynamicObject supplier,
            DynamicObject bidsection, String type, String appId) {
        // Finds the file record for section, supplier and type, creating one if none exists.
        List<QFilter> qFilterList = new ArrayList<>();
        qFilterList.add(new QFilter("sectionid", "=", bidsection.getPkValue()));
        qFilterList.add(new QFilter("supplierid", "=", supplier.getPkValue()));
        qFilterList.add(new QFilter("type", "=", type));
        // Only sectionid is loaded, since callers need just the record and its pk.
        DynamicObject[] fileArr =
                BusinessDataServiceHelper.load(appId+"_supplier_file", "sectionid",
                        qFilterList.toArray(new QFilter[qFilterList.size()]));
        DynamicObject file = null;
        // A new record is saved right away so it has a pk to attach files to.
        if (fileArr.length == 0) {
            file = BusinessDataServiceHelper.newDynamicObject(appId+"_supplier_file");
            file.set("sectionid", bidsection.getPkValue());
            file.set("supplierid", supplier.getPkValue());
            file.set("type", type);
            // Saving here happens outside any transaction the caller opens afterwards.
            SaveServiceHelper.save(new DynamicObject[] {file});
        } else {
            // If several records match, the first one returned is used.
            file = fileArr[0];
        }

        return file;
    }

    public DynamicObject getOneFileRecordByIds(Object supplierId, Object sectionId,
            String type, String selectFields) {
        // All three conditions must match. The bid_supplier_file form is fixed, and the row holds
        // only the selected fields.
        QFilter supplierFilter = new QFilter("supplierid", "=", supplierId);
        QFilter sectionFilter = new QFilter("sectionid", "=", sectionId);
        QFilter typeFilter = new QFilter("type", "=", type);

        return QueryServiceHelper.queryOne("bid_supplier_file", selectFields,
                new QFilter[] {supplierFilter, sectionFilter, typeFilter});
    }

    /**
     * @Description 获取供应商最新的询标/澄清
     * @param   bidProjectId 投标项目id
     * @param   supplierId 	供应商id
     * @return  kd.bos.dataentity.entity.DynamicObject
     */

    public DynamicObject getDataFromlatestData(Object bidProjectId, Object supplierId, boolean enablemultisection,String sectionName,String opentype) {

        // Returns the newest usable clarification for a supplier, or null when there is none.
        QFilter bidProjectFilter = new QFilter("bidproject", "=", bidProjectId);
        // The whole project is loaded from bid_project just to read entitytypeid, which picks the
        // clarification form.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProjectId, "bid_project");
        String entryEntity = project.getString("entitytypeid");

        // clarifysupplier must start with the supplier id. For example, supplier 1001 matches
        // values beginning "1001".
        QFilter supplierFilter = new QFilter("clarifysupplier", "like", supplierId + "%");
        // With several sections, the value must also end with the section name, for example
        // "1001…Lot A".
        if (enablemultisection) {
            supplierFilter.and(new QFilter("clarifysupplier", "like", "%" + sectionName));
        }
        // Only clarifications in CLARIFIED status are considered.
        QFilter billstatusFilter =
                new QFilter("billstatus", "=", ClarifyStatusEnum.CLARIFIED.getValue());
        // Business and multi openings take BUSSINESS or MULTI clarifications.
        QFilter clarifyTypeFilter =
                new QFilter("clarifytype", "=", BidOpenTypeEnum.BUSSINESS.getValue())
                        .or(new QFilter("clarifytype", "=", BidOpenTypeEnum.MULTI.getValue()));
        // 技术标开标只取技术标的询标澄清
        if("TECHNICAL".equals(opentype)) {
        	// Technical openings accept only TECHNICAL clarifications.
        	clarifyTypeFilter =
                    new QFilter("clarifytype", "=", BidOpenTypeEnum.TECHNICAL.getValue());
        }
        // Only clarifications that resubmit tenders are considered.
        QFilter resubmisstendersFilter = new QFilter("resubmisstenders", "=", true);
        // Not yet applied means is_again_bidding is "0" or a blank; setQuestionPrice stamps "1"
        // after use.
        QFilter isagainBiddingFilter = new QFilter("is_again_bidding", "=", "0")
                .or(new QFilter("is_again_bidding", "=", ' '));

        // Sorted newest first, so index 0 below is the latest submission.
        String orderBys = "submitdate desc";
        int top = 1;

        String questionclarify = null;
        String selectProperties = "";
        // Only a bid_project entitytypeid uses bid_questionclarify; anything else uses
        // rebm_questionclarify, which also selects resourceitem for getDetailKey.
        if ("bid_project".equals(entryEntity)) {
            questionclarify = "bid_questionclarify";
            selectProperties = "id,tenderprice,pricevat,tax,notaxtenderprice,rate,bidsection,bidsection.sectionname,projectmanage,workday,is_again_bidding,clarifytype,supplierdetail,supplierdetail.pursupplier,supplierdetail.purentrycontent,supplierdetail.purentryproject,supplierdetail.materialid,supplierdetail.materialdes,supplierdetail.inclutaxprice,supplierdetail.inclutaxamount,supplierdetail.taxrate,supplierdetail.bd_taxrate,supplierdetail.taxamount,supplierdetail.excepttaxamount,supplierdetail.costrate";
        } else {
            questionclarify = "rebm_questionclarify";
            selectProperties = "id,tenderprice,pricevat,tax,notaxtenderprice,rate,bidsection,bidsection.sectionname,projectmanage,workday,is_again_bidding,clarifytype,supplierdetail,supplierdetail.pursupplier,supplierdetail.purentrycontent,supplierdetail.purentryproject,supplierdetail.materialid,supplierdetail.materialdes,supplierdetail.inclutaxprice,supplierdetail.inclutaxamount,supplierdetail.taxrate,supplierdetail.bd_taxrate,supplierdetail.taxamount,supplierdetail.excepttaxamount,supplierdetail.costrate,supplierdetail.resourceitem";
        }

        DynamicObject[] latestDatas = BusinessDataServiceHelper.load(questionclarify,
                selectProperties,
                new QFilter[] {bidProjectFilter, supplierFilter, billstatusFilter, clarifyTypeFilter,
                        resubmisstendersFilter, isagainBiddingFilter},
                orderBys);
        // Empty results give null, and setQuestionPrice then leaves the supplier untouched.
        if (latestDatas.length > 0) {
            return latestDatas[0];
        }

        return null;

    }

    /**
     * @param str
     * @return 把数字转成中文
     */
    public static String toChinese(String str) {
        // 汉字字符串
        String[] digits = {ResManager.loadKDString("零", "BidOpenServiceImpl_4", "scm-bid-business", new Object[0]/* 零 */),
                ResManager.loadKDString("一", "BidOpenServiceImpl_5", "scm-bid-business", new Object[0]/* 一 */),
                ResManager.loadKDString("二", "BidOpenServiceImpl_6", "scm-bid-business", new Object[0]/* 二 */),
                ResManager.loadKDString("三", "BidOpenServiceImpl_7", "scm-bid-business", new Object[0]/* 三 */),
                ResManager.loadKDString("四", "BidOpenServiceImpl_8", "scm-bid-business", new Object[0]/* 四 */),
                ResManager.loadKDString("五", "BidOpenServiceImpl_9", "scm-bid-business", new Object[0]/* 五 */),
                ResManager.loadKDString("六", "BidOpenServiceImpl_10", "scm-bid-business", new Object[0]/* 六 */),
                ResManager.loadKDString("七", "BidOpenServiceImpl_11", "scm-bid-business", new Object[0]/* 七 */),
                ResManager.loadKDString("八", "BidOpenServiceImpl_12", "scm-bid-business", new Object[0]/* 八 */),
                ResManager.loadKDString("九", "BidOpenServiceImpl_13", "scm-bid-business", new Object[0]/* 九 */)};
        // 权位字符串
        String[] units = {ResManager.loadKDString("十", "BidOpenServiceImpl_14", "scm-bid-business", new Object[0]/* 十 */),
                ResManager.loadKDString("百", "BidOpenServiceImpl_15", "scm-bid-business", new Object[0]/* 百 */),
                ResManager.loadKDString("千", "BidOpenServiceImpl_16", "scm-bid-business", new Object[0]/* 千 */),
                ResManager.loadKDString("万", "BidOpenServiceImpl_17", "scm-bid-business", new Object[0]/* 万 */),
                ResManager.loadKDString("十", "BidOpenServiceImpl_14", "scm-bid-business", new Object[0]/* 十 */),
                ResManager.loadKDString("百", "BidOpenServiceImpl_15", "scm-bid-business", new Object[0]/* 百 */),
                ResManager.loadKDString("千", "BidOpenServiceImpl_16", "scm-bid-business", new Object[0]/* 千 */),
                ResManager.loadKDString("亿", "BidOpenServiceImpl_18", "scm-bid-business", new Object[0]/* 亿 */),
                ResManager.loadKDString("十", "BidOpenServiceImpl_14", "scm-bid-business", new Object[0]/* 十 */),
                ResManager.loadKDString("百", "BidOpenServiceImpl_15", "scm-bid-business", new Object[0]/* 百 */),
                ResManager.loadKDString("千", "BidOpenServiceImpl_16", "scm-bid-business", new Object[0]/* 千 */)

        };
        // Builds the reading digit by digit. For example "12" gives "一十二", "105" gives "一百零五",
        // "100" gives "一百" and "10" gives "一十".
        StringBuilder result = new StringBuilder();
        // n fixes the place index: the digit at position i takes units[n - 2 - i], so the leftmost
        // of three digits takes units[1], the hundreds place.
        int n = str.length();
        for (int i = 0; i < n; i++) {
            // Each character is turned into a digit by subtracting '0'. Input must therefore be
            // decimal digits only, since any other character indexes outside the digit names. The
            // eleven place names in units limit the input to twelve digits.
            int num = str.charAt(i) - '0';
            // 非末位且不为零时带权位
            if (i != n - 1 && num != 0) {
                // 取出对应的权位
                result.append(digits[num] + units[n - 2 - i]);
            } else if (num != 0 || n == 1 || (i < n - 1 && str.charAt(i + 1) != '0')) {
                // 末位或是当前数字为零; a zero is read only alone or before a nonzero digit
                result.append(digits[num]);
            }
        }
        return result.toString();

    }

    /**
     * @Description 根据投标项目id获取开标单据数组
     * @param bidProjectId
     * @return
     */
    public DynamicObject[] getBidOpenArrayByProjectId(Object bidProjectId) {
        // Loads every bill of the project, in any status, with just status, createtime and
        // opentype; saveBidOpen counts active ones from it.
        return BusinessDataServiceHelper.load(
                FormTypeConstants.getFormConstant("bidopen", this.getClass()),
                "billstatus,createtime,opentype", new QFilter[] {new QFilter("bidproject", "=", bidProjectId)});
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public DynamicObject getBidOpenById(Long id) {

        // Always reads the bid_bidopen form, whatever app the bill belongs to.
        MainEntityType type = EntityMetadataCache.getDataEntityType("bid_bidopen");

        return BusinessDataServiceHelper.loadSingle(id, type);
    }

    @Override
    public DynamicObject getBidOpenByIdAndType(Long id,String appId) {
        // An existence check in the app's form comes first, so an unknown id returns null instead
        // of being loaded.
        DynamicObject bidopen = QueryServiceHelper.queryOne(appId+"_bidopen", "id", new QFilter[]{new QFilter("id","=",id)});
        if(bidopen == null){
            return null;
        }else{
            // The full bill is loaded with all entries through the app's own metadata type.
            return BusinessDataServiceHelper.loadSingle(id, EntityMetadataCache.getDataEntityType(appId+"_bidopen"));
        }

    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public DynamicObject getBidOpenById(Long id, String selectedFields) {
        QFilter qFilter = new QFilter("id", "=", id);

        // A plain query returns just the requested fields as a flat row, not an editable bill.
        return QueryServiceHelper.queryOne("bid_bidopen", selectedFields,
                new QFilter[] {qFilter});
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public DynamicObject getAllBidOpenById(Long id) {

        // Same full load of the bid_bidopen form as getBidOpenById.
        MainEntityType type = EntityMetadataCache.getDataEntityType("bid_bidopen");

        return BusinessDataServiceHelper.loadSingle(id,type);
    }

    /**
    * @Description 获取开标单据名称, 供上/下游单据调用
    * @return  java.lang.String
    */
    @Override
    public String getFormId() {
        // Always the bid form id, even when the caller handles rebm bills.
        return "bid_bidopen";
    }

    @Override

    public void updateFileNumber(Long id, Long sectionId, Long supplierId, String clickFieldName,
        int size) {
        // Writes size into field clickFieldName of one supplier entry, found by section id and
        // supplier id inside bill id.
        MainEntityType type = EntityMetadataCache.getDataEntityType("bid_bidopen");
        EntityType entityType = (EntityType) type.getAllEntities().get("supplierentry");
        Long pkId = null;

        // Nothing is written when the bill is missing.
        DynamicObject mainObject = BusinessDataServiceHelper.loadSingle(id, type);
        if (mainObject != null) {
            DynamicObjectCollection sectionColl = mainObject.getDynamicObjectCollection("bidsection");
            for (DynamicObject tempSection : sectionColl) {
                Long tempSectionId = tempSection.getLong("id");
                // Sections are compared by their own entry id, not by name.
                if (tempSectionId.longValue() == sectionId.longValue()) {
                    DynamicObjectCollection supplierColl = tempSection.getDynamicObjectCollection("supplierentry");
                    for (DynamicObject tempSupplier : supplierColl) {
                        Long tempSupplierId = tempSupplier.getLong("supplier.id");
                        if (tempSupplierId.longValue() == supplierId.longValue()) {
                            pkId = tempSupplier.getLong("id");
                            // break leaves only the supplier loop. Scanning goes on through later
                            // sections, but only a section with the same id can change pkId.
                            break;
                        }
                    }
                }

            }
        }

        // A missing or zero entry id means no save. The entry is loaded and saved alone, without
        // the rest of the bill.
        if (pkId != null && pkId.longValue() != 0) {
            DynamicObject entry = BusinessDataServiceHelper.loadSingle(pkId, entityType);
            entry.set(clickFieldName, size);
            BusinessDataServiceHelper.save(entityType, new Object[] {entry});
        }

    }
    @Override
    public void deleteUselessFile(Long id, Boolean enable) {

        // Only id and entitytypeid are read first, to decide whether to load from bid or rebm.
        DynamicObject bidOpenHead = BusinessDataServiceHelper.loadSingle(id,"bid_bidopen","id,entitytypeid");
        // The app prefix is the text before the first underscore, for example "rebm_bidopen" gives
        // "rebm".
        String entityTypePre = bidOpenHead.getString("entitytypeid").split("_")[0];

        DynamicObject open = null;
        if ("bid".equals(entityTypePre)) {
            open = getBidOpenById(id);
        }else if("rebm".equals(entityTypePre)){
            open = BusinessDataServiceHelper.loadSingle(id,"rebm_bidopen");
        }

        QFilter qFilter = null;
        // An app prefix other than "bid" or "rebm" leaves open null, and nothing is deleted.
        if (open != null) {
            String status = open.getString("billstatus");
            List<Long> list = new ArrayList<>();
            List<Long> sections = new ArrayList<>();
            // DISBEGIN bills are saved as loaded. When enable is false, every supplier file record
            // of their sections is deleted afterwards.
            if (StringUtils.equals(status,BillStatusEnum.DISBEGIN.getVal())) {
                DynamicObjectCollection openSections = open.getDynamicObjectCollection("bidsection");
                for (DynamicObject openSection : openSections) {
                    sections.add(openSection.getLong("id"));
                }
                // The bill is saved before the delete below runs.
                SaveServiceHelper.save(new DynamicObject[] {open});
                // When enable is true, the DISBEGIN branch builds no filter, so no file is
                // removed.
                if (!enable) {
                    qFilter = new QFilter("sectionid", "in", sections);
                }
            } else if (StringUtils.equals(status,BillStatusEnum.SAVE.getVal())) {
                // SAVE bills keep one record of each file type per section and supplier and delete
                // every other record in their sections. For example, section 10 with tech record 7
                // and an extra record 8 loses record 8.
                DynamicObjectCollection openSections = open.getDynamicObjectCollection("bidsection");
                for (DynamicObject openSection : openSections) {
                    Long sectionId = openSection.getLong("id");
                    sections.add(sectionId);
                    DynamicObjectCollection suppliers =
                            openSection.getDynamicObjectCollection("supplierentry");
                    for (DynamicObject supplier : suppliers) {
                        Long supplierId = null;
                        // If a supplier id cannot be read, the method returns at once and deletes
                        // nothing.
                        try {
                            supplierId = supplier.getLong("supplier.id");
                        } catch (Exception e) {
                            return;
                        }
                        // The four file types techFile, comFile, tenFile and otherFile are the
                        // ones kept.
                        DynamicObject tech = fileService.getOneFileRecordByIds(supplierId,
                                sectionId, "techFile", "id");
                        DynamicObject com = fileService.getOneFileRecordByIds(supplierId,
                                sectionId, "comFile", "id");
                        DynamicObject ten = fileService.getOneFileRecordByIds(supplierId,
                                sectionId, "tenFile", "id");
                        DynamicObject other = fileService.getOneFileRecordByIds(supplierId,
                                sectionId, "otherFile", "id");
                        if (tech != null) {
                            list.add(tech.getLong("id"));
                        }
                        if (com != null) {
                            list.add(com.getLong("id"));
                        }
                        if (ten != null) {
                            list.add(ten.getLong("id"));
                        }
                        if (other != null) {
                            list.add(other.getLong("id"));
                        }
                    }
                }
                // Deletes by section and excludes the collected ids, so a section whose suppliers
                // have no records loses all of them.
                qFilter = new QFilter("sectionid", "in", sections.toArray());
                qFilter.and(new QFilter("id", "not in", list.toArray()));
            }
        }
        if (qFilter != null) {
            DeleteServiceHelper.delete("bid_supplier_file", new QFilter[] {qFilter});
        }

    }

    @Override
    public void invalidProficients(Long projectId) {
        // getBidOpenByProjectId returns one bill outside status "XX"; with a business and
        // technical pair, only that one bill's experts are handled.
        DynamicObject bidopen = this.getBidOpenByProjectId(projectId);
        DynamicObject project = bidProjectService.getBidProjectAllById(projectId);
        if (bidopen != null) {
            DynamicObjectCollection beforeColls = bidopen.getDynamicObjectCollection("bidopen_proficient");
            // Only a bill in OPEN status leads to expert changes; any other status does nothing.
            String billstatus = bidopen.getString("billstatus");
            // 是开标时才能操作专家的启用状态
            if (StringUtils.equals(billstatus,BillStatusEnum.OPEN.getVal())) {
                // Each expert row needs an expert set; the expert id and the full project are
                // handed to the expert service.
                for (DynamicObject beforeColl : beforeColls) {
                    DynamicObject tempProficient = beforeColl.getDynamicObject("proficient");
                    Long tempProfiId = tempProficient.getLong("id");
                    proficientService.deleteProficientProByField(tempProfiId, project);
                }
            }
        }
    }

    public void sendMessage(DynamicObject bidProject, String openType) {
        // Sends the to-do message for the project's opening bill of openType to team members whose
        // responsibility codes fit that type.
        HashMap<String, Object> msgParam = new HashMap<String, Object>();
        // 消息标题 消息内容 tplScene appId formId
        String content = "";
        // The app is the project's entitytypeid prefix, for example "rebm_project" gives "rebm".
        String appid = bidProject.getString("entitytypeid").split("_")[0];
        String notifyType = null;
        // Each open type sets its own notify type, template scene and text. An open type outside
        // MULTI, BUSSINESS and TECHNICAL sets none of them.
        if (StringUtils.equals(BidOpenTypeEnum.MULTI.getValue(), openType)) {
            notifyType = MessageChannelUtil.getNotifyType("createbidunopen", "bid_bidopen");
            content =
                String.format(ResManager.loadKDString("您好，您参与的<%s>项目已进入开标业务办理环节，请及时处理。", "BidOpenServiceImpl_25", "scm-bid-business", new Object[0]/* 您好，您参与的<%s>项目已进入开标业务办理环节，请及时处理。 */),
                    bidProject.getString("name"));
            msgParam.put("tplScene", "createbidunopen");
            msgParam.put("appId", appid);
        }

        if (StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), openType)) {
            notifyType = MessageChannelUtil.getNotifyType("createbidbuopen", "bid_bidopen");
            content =
                String.format(ResManager.loadKDString("您好，您参与的<%s>项目已进入商务标开标业务办理环节，请及时处理。", "BidOpenServiceImpl_26", "scm-bid-business", new Object[0]/* 您好，您参与的<%s>项目已进入商务标开标业务办理环节，请及时处理。 */),
                    bidProject.getString("name"));
            msgParam.put("tplScene", "createbidbuopen");
            msgParam.put("appId", appid);
        }

        if (StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), openType)) {
            openType = BidOpenTypeEnum.TECHNICAL.getValue();
            notifyType = MessageChannelUtil.getNotifyType("createbidteopen", "bid_bidopen");
            content =
                String.format(ResManager.loadKDString("您好，您参与的<%s>项目已进入技术标开标业务办理环节，请及时处理。", "BidOpenServiceImpl_27", "scm-bid-business", new Object[0]/* 您好，您参与的<%s>项目已进入技术标开标业务办理环节，请及时处理。 */),
                    bidProject.getString("name"));
            msgParam.put("tplScene", "createbidteopen");
            msgParam.put("appId", appid);
        }
        // Only "bid" links the message to bid_bidopen; any other app links rebm_bidopen.
        if("bid".equals(appid)){
            msgParam.put("formId", "bid_bidopen");
        }else{
            msgParam.put("formId", "rebm_bidopen");
        }
        // The bill must match the project and the open type and be outside status "XX"; when none
        // exists, no message is sent.
        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(
                FormTypeConstants.getFormConstant("bidopen", this.getClass()), "id", new QFilter[] {
                        new QFilter("bidproject.id", "=", bidProject.getPkValue()),
                        new QFilter("opentype", "=", openType),
                        new QFilter("billstatus", "!=", "XX")});

        // The message id and link key are both the bill's primary key.
        if (bidOpen != null) {
            String title =
                String.format(ResManager.loadKDString("您好，您有一条<%s>业务待办消息，请及时处理。", "BidOpenServiceImpl_28", "scm-bid-business", new Object[0]/* 您好，您有一条<%s>业务待办消息，请及时处理。 */),
                    bidProject.getString("name"));
            msgParam.put("id", bidOpen.getPkValue());
            msgParam.put("pkId", bidOpen.getPkValue());
            msgParam.put("title", null);
            msgParam.put("operation", "save");
            msgParam.put("urlParams", Arrays.asList("formId", "pkId"));
            // Recipients come from the project's member entries, filtered by their comma-separated
            // respbusiness codes.
            DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
            HashSet<DynamicObject> memberSet = new HashSet<DynamicObject>(); // 如果有重复，则去重
            List<Long> receiveUserIds = new ArrayList<>();
            for (DynamicObject member : memberColl) {
                // A member with no codes is skipped.
                if (member.getString("respbusiness") != null) {
                    String[] values = member.getString("respbusiness").split(",");
                    if (values != null) {
                        if (values.length > 0) {
                            for (int m = 0; m < values.length; m++) {
                                // "06" members get MULTI and BUSSINESS openings, the codes whose
                                // creator creatorMul sets for single bills.
                                if ("06".equals(values[m])) {
                                    // 06只接收综合标、商务标的消息
                                    if (openType.equals(BidOpenTypeEnum.MULTI.getValue())
                                        || openType.equals(BidOpenTypeEnum.BUSSINESS.getValue())) {
                                        memberSet.add(member.getDynamicObject("user"));
                                    }
                                }
                                // "11" members get only TECHNICAL openings.
                                if ("11".equals(values[m])) {
                                    // 11接收技术标消息
                                    if (openType.equals(BidOpenTypeEnum.TECHNICAL.getValue())) {
                                        memberSet.add(member.getDynamicObject("user"));
                                    }
                                }
                                // "12" members get only BUSSINESS openings, so a member holding
                                // "06" and "12" matches a business opening twice.
                                if ("12".equals(values[m])) {
                                    // 12接收商务标消息
                                    if (openType.equals(BidOpenTypeEnum.BUSSINESS.getValue())) {
                                        memberSet.add(member.getDynamicObject("user"));
                                    }
                                }
                            }

                        }

                    }
                }

            }
            // Each collected user becomes a receiver id.
            if (!memberSet.isEmpty()) {
                for (DynamicObject set : memberSet) {
                    receiveUserIds.add(set.getLong("id"));
                }
            }
            msgParam.put("msgentity", "bid_bidopen");// 通过 id 跳转详情时需要
            msgParam.put("content", null);
            // Hands the parameters, receivers and notify type to the message center.
            MessageCenterHelper.sendMessagesToOpetator(msgParam, true, receiveUserIds, notifyType);
        }
    }
    @Override
    public void updateBidOpenByReTender(long bidOpenId,long bidPublishId,long bidProjectId) {
        // Only section, material and entitytypeid fields are loaded; the material rows feed the
        // detail rows of added suppliers.
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId,FormTypeConstants.getFormConstant("project", this.getClass()),"bidsection,sectionname,purentrycontent,purentryproject,materialid,materialdes,qty,controlamount,controlvat,ctrlamtexceptvat,purentryworkload,purentrycomment,entitytypeid");
        // Any entitytypeid other than "bid_project" counts as "rebm".
        String appId = "bid";
        if(!bidProject.getString("entitytypeid").equals("bid_project")){
            appId = "rebm";
        }else{
            appId = "bid";
        }
        // Every opening bill of the project is loaded, in any status.
        DynamicObject[] bidOpenArray = BusinessDataServiceHelper.load(appId+"_"+"bidopen", "bidsection,sectionname,supplierentry,supplierentry.seq,supplier,supplier_istender,suppliercontact,contactphone,supplier_deposittype,supplierdetail,supplierdetail.seq,pursupplier,purentrycontent,purentryproject,materialid,materialdes,qty", new QFilter[] {new QFilter("bidproject.id", "=", bidProjectId)});
        // The re-tender publish notice lists the suppliers that should now be on the opening
        // bills.
        DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle(bidPublishId,appId+"_"+"bidpublish","bidsection,sectionname,supplierentry,supplier,suppliercontact,contactphone");
        // Key is the localized section name, "###", and the supplier pk, for example "Lot
        // A###1001".
        Map<String, DynamicObject> bidPublishSectionMap = new HashMap<>();
        DynamicObjectCollection bidPublishSectionColl = bidPublish.getDynamicObjectCollection("bidsection");
        for (DynamicObject bidPublishSectionRow : bidPublishSectionColl) {
            String bidPublishSectionName = bidPublishSectionRow.getLocaleString("sectionname").getLocaleValue();
            DynamicObjectCollection supplierEntry = bidPublishSectionRow.getDynamicObjectCollection("supplierentry");
            for (DynamicObject supplierEntryRow : supplierEntry) {
             DynamicObject supplier = supplierEntryRow.getDynamicObject("supplier");
                // A repeated section and supplier pair keeps only the last publish row.
                bidPublishSectionMap.put(bidPublishSectionName+"###"+supplier.getPkValue(), supplierEntryRow);
            }
        }
        String mapKey = "";
        DynamicObjectCollection pSupplierDetails = null;
        // The map is shared by all bills. A key removed for one bill stays removed for the rest,
        // while suppliers that were appended stay in the map.
        for (DynamicObject bidOpen : bidOpenArray) {
            DynamicObjectCollection bidOpenSectionColl = bidOpen.getDynamicObjectCollection("bidsection");
            // 先找出重复的开标供应商列表，然后把发布的供应商列表中对应的供应商删除，最后剩下的供应商追加到开标供应商列表。
            for (DynamicObject bidOpenSectionRow : bidOpenSectionColl) {
                // Pass one removes every supplier the bill already has, so only new publish
                // suppliers remain.
                String bidOpenSectionName = bidOpenSectionRow.getLocaleString("sectionname").getLocaleValue();
                DynamicObjectCollection supplierEntry = bidOpenSectionRow.getDynamicObjectCollection("supplierentry");
                for (DynamicObject supplierEntryRow : supplierEntry) {
                    DynamicObject supplier = supplierEntryRow.getDynamicObject("supplier");
                    mapKey = bidOpenSectionName+"###"+supplier.getPkValue();
                    // Removing a key that is not in the map does nothing.
                    bidPublishSectionMap.remove(mapKey);
                }
            }
            // Pass two appends the remaining publish suppliers to the section whose name matches.
            for (DynamicObject bidOpenSectionRow : bidOpenSectionColl) {
                String bidOpenSectionName = bidOpenSectionRow.getLocaleString("sectionname").getLocaleValue();
                // Material rows are fetched per section and reused for each supplier appended to
                // it.
                pSupplierDetails = bidProjectService.getMaDetailCollectionByProjectAndSec(bidProject, bidOpenSectionName);
                DynamicObjectCollection supplierEntry = bidOpenSectionRow.getDynamicObjectCollection("supplierentry");
                DynamicObjectCollection supplierDetailEntry = bidOpenSectionRow.getDynamicObjectCollection("supplierdetail");
                // The section name is recovered by splitting the key on "###".
                for (Map.Entry<String, DynamicObject> entry : bidPublishSectionMap.entrySet()) {
                    String[] split = entry.getKey().split("###");
                    DynamicObject value = entry.getValue();
                    // Section names must match exactly, localized name against localized name.
                    if(split[0].equals(bidOpenSectionName)){
                        DynamicObject supplierEntryAddNew = supplierEntry.addNew();
                        // seq is the row count after adding, so with two existing suppliers the
                        // new one gets 3.
                        supplierEntryAddNew.set("seq", supplierEntry.size());
                        supplierEntryAddNew.set("supplier", value.getDynamicObject("supplier"));
                        // New suppliers start as not tendered with deposit type NOTPAY, whatever
                        // their deposit in the publish notice.
                        supplierEntryAddNew.set("supplier_istender", "0");
                        supplierEntryAddNew.set("suppliercontact", value.get("suppliercontact"));
                        supplierEntryAddNew.set("contactphone", value.get("contactphone"));
                        supplierEntryAddNew.set("supplier_deposittype", "NOTPAY");
                        // One detail row per material row, without seq; "rebm" rows also get list
                        // number, list name and resource item.
                        for(DynamicObject pSupplierDetail:pSupplierDetails){
                            DynamicObject supplierDetailEntryAddNew = supplierDetailEntry.addNew();
                            supplierDetailEntryAddNew.set("pursupplier",  value.getDynamicObject("supplier"));
                            supplierDetailEntryAddNew.set("purentrycontent", pSupplierDetail.get("purentrycontent"));
                            supplierDetailEntryAddNew.set("purentryproject", pSupplierDetail.get("purentryproject"));
                            supplierDetailEntryAddNew.set("materialid", pSupplierDetail.get("materialid"));
                            supplierDetailEntryAddNew.set("materialdes", pSupplierDetail.get("materialdes"));
                            supplierDetailEntryAddNew.set("qty", pSupplierDetail.get("qty"));
                            if(StringUtils.equals("rebm",appId)){
                            supplierDetailEntryAddNew.set("listnumber", pSupplierDetail.get("listnumber"));
                            supplierDetailEntryAddNew.set("listname", pSupplierDetail.get("listname"));
                            supplierDetailEntryAddNew.set("resourceitem", pSupplierDetail.get("resourceitem"));
                            }
                        }
                    }
                }
                
            }

        }
        // Logs the pairs left after the removals.
        BizLog.log("bidPublishSectionMap"+bidPublishSectionMap);
        // All loaded bills are saved together, including ones that gained no supplier.
        SaveServiceHelper.save(bidOpenArray);
    }
}
