/*
 * Builds a sample bid-app scenario through the platform's save service and prints what later loads
 * return. main first turns on the root org's enable parameter. It then saves a two-section project
 * with three members and a publish that names three suppliers per section. It hands the project to
 * BidOpenServiceImpl with the BidPublish step and prints the project's bid_bidopen bills. Next it
 * saves supplier 301's tender, bidding and attachments, runs BidingUpCall for the bid app, and
 * prints the ten_online_bid ledgers, their details and a count of copied attachments. The helpers
 * row, fill, save and ref keep each record to a single call.
 */
package kd.scm.bid.example;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;
import kd.scm.bid.business.history.call.BidingUpCall;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.util.OrgUnitHelper;

/**
 * The host's part, and no more: it saves a bid project with its publish, has the bid-open service
 * generate the opening bill, then saves a bidding with its tender and runs the ledger move.
 */
public class BidOpenExample {

    /** Adds a row to an entry, its properties given as name, value pairs. */
    public static DynamicObject row(DynamicObjectCollection entry, Object... nameValues) {
        // addNew appends an empty row to the entry and returns it. fill then sets the pairs on
        // that same row and returns it, so callers can reach the row's own sub-entries.
        return fill(entry.addNew(), nameValues);
    }

    /**
     * nameValues must hold an even number of items, with a String at each even index. fill(obj,
     * "a", 1, "b", 2) sets a to 1 and then b to 2, and when a name repeats, the later value wins.
     */
    public static DynamicObject fill(DynamicObject obj, Object... nameValues) {
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        return obj;
    }

    /**
     * Saves just this one object and returns the same instance, so calls can be nested as
     * save(fill(...)).
     */
    public static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** A reference to base data (supplier, user, material, org) with its id and name. */
    public static DynamicObject ref(String form, long id, String name) {
        // Builds an unsaved object of the given form with only id and name set. It only ever
        // serves as a value inside other records and is not passed to save anywhere here.
        return fill(BusinessDataServiceHelper.newDynamicObject(form), "id", id, "name", name);
    }

    /** Sets the app's `enable` parameter (tender flags) for the root org. */
    public static void saveEnable(String app, boolean enable) {
        // Writes one bid_sysparam record keyed by app, root org id and paramkey enable, the same
        // shape SystemParamHelper.getSystemParameter filters on. The value is stored as a boolean
        // so its getBoolean read returns it. Each call creates a new record rather than updating
        // an earlier one.
        save(fill(BusinessDataServiceHelper.newDynamicObject("bid_sysparam"), "appid", app, "org",
                OrgUnitHelper.ROOT_ORG_ID, "paramkey", "enable", "paramvalue", enable));
    }

    /**
     * A project of the app (bid or rebm) with sections S1 and S2, two material rows each, and
     * members: user 501 (06, 12), 502 (11), 503 (12).
     */
    public static DynamicObject saveProject(String app, String bidOpenType) {
        // entitytypeid is set to the app plus _project, so savePublish and saveBidding can recover
        // the app from it. The org is a reference to the root org, and bidopentype comes from the
        // caller (main passes UNIONOPEN).
        DynamicObject project = fill(BusinessDataServiceHelper.newDynamicObject(app + "_project"),
                "billno", "P-001", "name", "Office building", "entitytypeid", app + "_project",
                "org", ref("bos_org", OrgUnitHelper.ROOT_ORG_ID, "Root"), "bidpublish", true, "bidmode", "PUBLIC",
                "bidopentype", bidOpenType, "doctype", "MULTI", "evaluatedmethod", "DL",
                "bidopendeadline", new Date(), "enablemultisection", true);
        // Both sections get the same two items. For S1, m = 1 and 2 give "S1 item 1" and "S1 item
        // 2", materials 701 and 702, quantities 10 and 20, and resources 801 and 802.
        for (String section : new String[] {"S1", "S2"}) {
            // row returns the section row so its projectentry collection can be filled.
            // BidProjectServiceImpl.getMaDetailCollectionByProjectAndSec finds these rows again by
            // sectionname.
            DynamicObject sectionRow = row(project.getDynamicObjectCollection("bidsection"), "sectionname", section);
            for (int m = 1; m <= 2; m++) {
                row(sectionRow.getDynamicObjectCollection("projectentry"), "purentrycontent", section + " item " + m,
                        "materialid", ref("bd_material", 700 + m, "Material " + m), "materialdes", "Grade " + m,
                        "qty", new BigDecimal(10 * m), "listnumber", "L" + m, "listname", "List " + m,
                        "resourceitem", ref("bid_resourceitem", 800 + m, "Resource " + m));
            }
        }
        // respbusiness holds comma-separated codes. BidProjectChgCreatorUtils.getCreatorNew keeps
        // the first member for each code, so 06 and 12 go to user 501 and 11 goes to 502. User 503
        // is never picked, because 501 already holds 12.
        DynamicObjectCollection members = project.getDynamicObjectCollection("memberentity");
        row(members, "user", ref("bos_user", 501, "Zhang"), "respbusiness", "06,12");
        row(members, "user", ref("bos_user", 502, "Li"), "respbusiness", "11");
        row(members, "user", ref("bos_user", 503, "Wang"), "respbusiness", "12");
        return save(project);
    }

    /**
     * The project's publish: in each section supplier 301 tendered, 302 did not, and 303 (with a
     * security deposit) needs no bid.
     */
    public static DynamicObject savePublish(DynamicObject project) {
        // The app is the text before the first underscore of entitytypeid, so bid_project gives
        // bid and the form becomes bid_bidpublish.
        String app = project.getString("entitytypeid").split("_")[0];
        // billstatus C is BillStatusEnum.AUDITED, not INVALID. That means
        // BidPublishServiceImpl.getBidPublishByProjectId, which skips X and takes the earliest
        // createtime, can return this publish.
        DynamicObject publish = fill(BusinessDataServiceHelper.newDynamicObject(app + "_bidpublish"),
                "bidproject", project, "org", project.get("org"), "billstatus", "C", "createtime", new Date(),
                "bidopendeadline", new Date());
        // seq counts across sections and is raised before use, so S1 gets 1 and S2 gets 2.
        int seq = 0;
        for (String section : new String[] {"S1", "S2"}) {
            DynamicObjectCollection suppliers = row(publish.getDynamicObjectCollection("bidsection"), "seq", ++seq,
                    "sectionname", section).getDynamicObjectCollection("supplierentry");
            // Supplier rows use seq 1 to 3 in every section. Only 301 has a contact and phone, and
            // 302 carries tenderstatus UNTENDERED. 303 has no tenderstatus, but it has a
            // tenderstrategy and a 5000 deposit.
            row(suppliers, "seq", 1, "supplier", ref("bd_supplier", 301, "Alpha"), "tenderstatus", "TENDERED",
                    "suppliercontact", "Ann", "contactphone", "111");
            row(suppliers, "seq", 2, "supplier", ref("bd_supplier", 302, "Beta"), "tenderstatus", "UNTENDERED");
            row(suppliers, "seq", 3, "supplier", ref("bd_supplier", 303, "Gamma"), "tenderstrategy", "UNNEEDBID",
                    "suppliersecdeposit", new BigDecimal("5000"));
        }
        return save(publish);
    }

    /**
     * A tendered bidding of supplier 301 for the project's sections, with its tender and an invite
     * and a technical attachment for each section.
     */
    public static DynamicObject saveBidding(DynamicObject project, String billStatus) {
        // Any entitytypeid starting with bid picks the ten forms, and every other app picks resp.
        // A bid project gives ten_mytender and ten_bidding; a rebm project gives resp_mytender and
        // resp_bidding.
        String prefix = project.getString("entitytypeid").startsWith("bid") ? "ten" : "resp";
        // One reference to supplier 301, the supplier marked TENDERED in the publish, shared by
        // the tender and the bidding.
        DynamicObject supplier = ref("bd_supplier", 301, "Alpha");
        // Fixed times of 1000 ms and 2000 ms after the epoch keep modifytime and auditdate
        // distinct and identical on every run.
        DynamicObject tender = fill(BusinessDataServiceHelper.newDynamicObject(prefix + "_mytender"),
                "bidproject", project, "supplier", supplier, "tenderstatus", "TENDERED",
                "modifytime", new Date(1000L), "auditdate", new Date(2000L));
        // billStatus comes from the caller (main passes B). rounds is stored as the number 1,
        // while listrounds is the text "1".
        DynamicObject bidding = fill(BusinessDataServiceHelper.newDynamicObject(prefix + "_bidding"),
                "bidproject", project, "supplier", supplier, "billstatus", billStatus, "billno", "TB-001",
                "rounds", 1, "listrounds", "1");
        // Each project section gives the tender one entry linked to that section row. It gives the
        // bidding one entry with price 1000, rate 9 and 90 workdays, plus one supplier detail row
        // of qty 10 at 100.
        for (DynamicObject section : project.getDynamicObjectCollection("bidsection")) {
            String name = section.getString("sectionname");
            row(tender.getDynamicObjectCollection("entry"), "sectionname", name, "projectsection", section);
            DynamicObject entry = row(bidding.getDynamicObjectCollection("entry"), "sectionname", name,
                    "tenderprice", new BigDecimal("1000"), "rate", new BigDecimal("9"), "projectmanage", "Zhou",
                    "workday", 90);
            row(entry.getDynamicObjectCollection("supplierdetail"), "purentrycontent", name + " item 1",
                    "qty", BigDecimal.TEN, "inclutaxprice", new BigDecimal("100"),
                    "resourceitem", ref("bid_resourceitem", 801, "Resource 1"));
        }
        // The tender is saved before the bidding points to it through mytender. The bidding is
        // saved before the attachment loop, which reads both their primary key values.
        save(tender);
        bidding.set("mytender", tender);
        save(bidding);
        // Two attachments per tender entry, so two sections give four records. Each record is
        // filed under the bidding's form and key, and its panel name is the panel prefix followed
        // by the tender entry's key.
        for (DynamicObject tenderEntry : tender.getDynamicObjectCollection("entry")) {
            for (String panel : new String[] {"attainvite", "attatech"}) {
                save(fill(BusinessDataServiceHelper.newDynamicObject("bos_attachment"), "fbilltype",
                        prefix + "_bidding", "finterid", bidding.getPkValue(), "fattachmentpanel",
                        panel + tenderEntry.getPkValue(), "fattachmentname", panel + ".pdf"));
            }
        }
        return bidding;
    }

    public static void main(String[] args) throws Exception {
        saveEnable("bid", true);
        DynamicObject project = saveProject("bid", "UNIONOPEN");
        savePublish(project);

        // This is the two-argument createByLastStep, whose default in IBidOpenService has an empty
        // body. The load below shows whether any bid_bidopen bill now exists for the project.
        new BidOpenServiceImpl().createByLastStep(project, BidStepEnum.BidPublish);

        // Filters bid_bidopen by the project's key. For each bill it prints the header, then for
        // each section the supplier rows (tender flag and deposit type) and the material rows with
        // their supplier.
        for (DynamicObject bill : BusinessDataServiceHelper.load("bid_bidopen", "id",
                new QFilter[] {new QFilter("bidproject", "=", project.getPkValue())})) {
            System.out.printf("bid open bill %s: %s, status %s, %s, %s%n", bill.getPkValue(),
                    bill.getString("entitytypeid"), bill.getString("billstatus"), bill.getString("opentype"),
                    bill.getString("listrounds"));
            for (DynamicObject section : bill.getDynamicObjectCollection("bidsection")) {
                System.out.println("  section " + section.getString("sectionname"));
                for (DynamicObject s : section.getDynamicObjectCollection("supplierentry")) {
                    System.out.printf("    supplier %s istender=%s deposit=%s%n", s.getString("supplier.name"),
                            s.getBoolean("supplier_istender"), s.getString("supplier_deposittype"));
                }
                for (DynamicObject d : section.getDynamicObjectCollection("supplierdetail")) {
                    System.out.printf("    material row %s: %s %s qty %s%n", d.getString("seq"),
                            d.getString("pursupplier.name"), d.getString("purentrycontent"), d.getString("qty"));
                }
            }
        }

        // The bidding is saved with status B before BidingUpCall runs for the bid app. The two
        // loads that follow pass no filter, so they print every ten_online_bid ledger and detail,
        // not only this project's.
        saveBidding(project, "B");
        BidingUpCall call = new BidingUpCall();
        call.setAppIdAppName("bid");
        call.call();
        for (DynamicObject ledger : BusinessDataServiceHelper.load("ten_online_bid", "id", null)) {
            System.out.printf("ledger %s: ishistory=%s status %s/%s sections %s bid date %s%n",
                    ledger.getString("billno"), ledger.getString("ishistory"), ledger.getString("billstatus"),
                    ledger.getString("tenderstatus"), ledger.getString("sectionnamelist"),
                    ledger.get("biddate"));
        }
        for (DynamicObject detail : BusinessDataServiceHelper.load("ten_online_bid_detail", "id", null)) {
            System.out.printf("  detail %s price %s rate %s, %d material rows%n", detail.getString("sectionname"),
                    detail.getString("tenderprice"), detail.getString("rate"),
                    detail.getDynamicObjectCollection("supplierdetail").size());
        }
        // Counts attachments whose fbilltype starts with ten_online_bid, using the like wildcard
        // %.
        System.out.println("copied attachments: " + BusinessDataServiceHelper.load("bos_attachment", "id",
                new QFilter[] {new QFilter("fbilltype", "like", "ten_online_bid%")}).length);
    }
}
