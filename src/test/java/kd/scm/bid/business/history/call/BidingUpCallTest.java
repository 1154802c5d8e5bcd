/*
 * Exercises the scheduled job BidingUpCall against the in-memory store, checking which biddings it
 * copies into the online bid ledger. Each test starts from an emptied MemoryStore and seeds
 * projects and biddings through BidOpenExample. It then runs the job once for an app id and reads
 * back the ledger bills, their per-section detail rows, their attachments and the
 * bid_schedulestate flag. The tests expect "bid" to write the ten_ forms and bid_TenBidingUpdate,
 * and "rebm" to write the resp_ forms and rebm_TenBidingUpdate.
 */
package kd.scm.bid.business.history.call;

import static kd.scm.bid.example.BidOpenExample.fill;
import static kd.scm.bid.example.BidOpenExample.save;
import static kd.scm.bid.example.BidOpenExample.saveBidding;
import static kd.scm.bid.example.BidOpenExample.saveProject;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;

/** The scheduler's move of tendered biddings into the online bid history ledger. */
class BidingUpCallTest {

    @BeforeEach
    void clearStore() {
        // Emptied before every test so that exact counts such as 1, 204 or 0 ledger rows do not
        // pick up rows left over from another test.
        MemoryStore.clear();
    }

    /**
     * A fresh job per run; the app id is set before call() because it decides, as the tests show,
     * which app's biddings move and which forms and state record are written.
     */
    private static void run(String app) throws Exception {
        BidingUpCall call = new BidingUpCall();
        call.setAppIdAppName(app);
        call.call();
    }

    /**
     * Loads every row of the form unfiltered, ordered by sectionname ascending, which is why
     * details[0] below is section S1.
     */
    private static DynamicObject[] rows(String form) {
        return BusinessDataServiceHelper.load(form, "id", null, "sectionname asc");
    }

    /**
     * Joins panel and file name as "panel:name" and sorts them, so save order does not matter;
     * duplicates are kept, so two equal entries stay two.
     */
    private static List<String> attachments(String form, Object pk) {
        return Stream.of(BusinessDataServiceHelper.load("bos_attachment", "id", new QFilter[] {
                new QFilter("fbilltype", "=", form), new QFilter("finterid", "=", pk)}))
                .map(a -> a.getString("fattachmentpanel") + ":" + a.getString("fattachmentname")).sorted()
                .collect(Collectors.toList());
    }

    /**
     * Gives the success flag as text, or null when no state record carries that number, which lets
     * a test show a record was never written.
     */
    private static String state(String name) {
        DynamicObject state = BusinessDataServiceHelper.loadSingle("bid_schedulestate", "success",
                new QFilter[] {new QFilter("number", "=", name)});
        return state == null ? null : state.getString("success");
    }

    @Test
    void aTenderedBiddingBecomesALedgerRecordWithItsDetails() throws Exception {
        DynamicObject project = saveProject("bid", "UNIONOPEN");
        DynamicObject bidding = saveBidding(project, "B");

        run("bid");

        DynamicObject[] ledger = rows("ten_online_bid");
        assertEquals(1, ledger.length);
        DynamicObject main = ledger[0];
        // Expected field by field: ishistory 1, billstatus B, tenderstatus TENDERED, billno
        // TB-001, rounds 1, sectionnamelist "S1;S2" (both sections joined by a semicolon), then
        // backbidway and backbidtype.
        assertEquals("1 B TENDERED TB-001 1 S1;S2 totaltechnical TECHANDBUSS", main.getString("ishistory") + " "
                + main.getString("billstatus") + " " + main.getString("tenderstatus") + " "
                + main.getString("billno") + " " + main.getString("rounds") + " "
                + main.getString("sectionnamelist") + " " + main.getString("backbidway") + " "
                + main.getString("backbidtype"));
        // A B bidding is expected to carry bid date 1000 ms; the third test expects 2000 for X and
        // XX biddings.
        assertEquals(new Date(1000L), main.get("biddate"));
        assertEquals(project.getPkValue(), main.getDynamicObject("bidproject").getPkValue());
        assertEquals(301L, main.getLong("supplier.id"));
        // The ledger's tender reference is expected under the ten_mytender_f7 type, not
        // ten_mytender.
        assertEquals("ten_mytender_f7", main.getDynamicObject("mytender").getDynamicObjectType().getName());
        // One sectionentry row per section in order, each with section status B.
        assertEquals(List.of("S1 B", "S2 B"), main.getDynamicObjectCollection("sectionentry").stream()
                .map(s -> s.getString("sectionname") + " " + s.getString("sectionstatus")).collect(Collectors.toList()));
        // The invite attachment is expected twice on the ledger bill.
        assertEquals(List.of("inviteattachment:attainvite.pdf", "inviteattachment:attainvite.pdf"),
                attachments("ten_online_bid", main.getPkValue()));

        DynamicObject[] details = rows("ten_online_bid_detail");
        // Two sections give two detail rows for the one bidding.
        assertEquals(2, details.length);
        DynamicObject s1 = details[0];
        DynamicObject tenderEntry = main.getDynamicObject("mytender").getDynamicObjectCollection("entry").get(0);
        // For S1: price 1000, rate 9, manager Zhou, workday 90, billstatus B; here sectionstatus
        // is TENDERED, while the main bill's sectionentry rows hold B.
        assertEquals("S1 1000 9 Zhou 90 B TENDERED", s1.getString("sectionname") + " "
                + s1.getString("tenderprice") + " " + s1.getString("rate") + " " + s1.getString("projectmanage") + " "
                + s1.getString("workday") + " " + s1.getString("billstatus") + " " + s1.getString("sectionstatus"));
        assertEquals(main.getPkValue(), s1.get("onlinebidid"));
        assertEquals(bidding.getDynamicObject("mytender").getPkValue(), s1.get("mytenderid"));
        // The section id is stored as text, so the entry's key is compared through toString().
        assertEquals(tenderEntry.getDynamicObject("projectsection").getPkValue().toString(),
                s1.get("projectsectionid"));
        DynamicObject material = s1.getDynamicObjectCollection("supplierdetail").get(0);
        // On a bid run resourceitem is expected to stay null; the rebm test expects 801.
        assertEquals("S1 item 1 10 100 null", material.getString("purentrycontent") + " "
                + material.getString("qty") + " " + material.getString("inclutaxprice") + " "
                + material.get("resourceitem"));
        assertEquals(List.of("techattachment:attatech.pdf"), attachments("ten_online_bid_detail", s1.getPkValue()));
        // A run that moved everything without failure is expected to leave the flag "true".
        assertEquals("true", state("bid_TenBidingUpdate"));
    }

    @Test
    void aRebmRunMovesOnlyRebmBiddingsWithResourceItemsAndAllPanels() throws Exception {
        DynamicObject bidProject = saveProject("bid", "UNIONOPEN");
        // A bid-app bidding exists too, so the rebm run can be shown to leave it alone.
        saveBidding(bidProject, "B");
        DynamicObject project = saveProject("rebm", "UNIONOPEN");
        DynamicObject bidding = saveBidding(project, "B");
        // The id of the tender's first entry row is appended to each panel name below, tying those
        // attachments to that entry.
        Object tenderEntryId = BusinessDataServiceHelper.loadSingle(bidding.getDynamicObject("mytender")
                .getPkValue(), "resp_mytender").getDynamicObjectCollection("entry").get(0).getPkValue();
        // Expected mapping: attacommerce goes to busattachment and attaother to otherattachment,
        // while techattachment comes from the fixture's own file.
        for (String panel : new String[] {"attacommerce", "attaother"}) {
            save(fill(BusinessDataServiceHelper.newDynamicObject("bos_attachment"), "fbilltype", "resp_bidding",
                    "finterid", bidding.getPkValue(), "fattachmentpanel", panel + tenderEntryId,
                    "fattachmentname", panel + ".pdf"));
        }

        run("rebm");

        assertEquals(0, rows("ten_online_bid").length);
        assertEquals(1, rows("resp_online_bid").length);
        DynamicObject s1 = rows("resp_online_bid_detail")[0];
        assertEquals(801L, s1.getDynamicObjectCollection("supplierdetail").get(0).getLong("resourceitem.id"));
        assertEquals(List.of("busattachment:attacommerce.pdf", "otherattachment:attaother.pdf",
                "techattachment:attatech.pdf"), attachments("resp_online_bid_detail", s1.getPkValue()));
        assertEquals("true", state("rebm_TenBidingUpdate"));
        // Null, not "false": the rebm run writes no record under the bid name.
        assertEquals(null, state("bid_TenBidingUpdate"));
    }

    @Test
    void statusBidDateAndDocTypeFollowTheBiddingAndItsProject() throws Exception {
        DynamicObject project = saveProject("bid", "UNIONOPEN");
        // doctype is changed before any bidding is saved, and every ledger row below is expected
        // to show BUSSINESS.
        save(fill(project, "doctype", "BUSSINESS"));
        saveBidding(project, "X");
        saveBidding(project, "XX");
        DynamicObject preTendered = saveBidding(project, "B");
        DynamicObject tender = BusinessDataServiceHelper.loadSingle(preTendered.getDynamicObject("mytender")
                .getPkValue(), "ten_mytender");
        // This B bidding's tender is switched to PRETENDERED; the expected list has no B row, so
        // it is expected not to be moved.
        save(fill(tender, "tenderstatus", "PRETENDERED"));
        saveBidding(project, "A");

        run("bid");

        // Four biddings saved, three rows expected, sorted as text so the assertion does not
        // depend on load order.
        assertEquals(List.of("A PRETENDERED 1000 BUSSINESS", "X UNTENDERED 2000 BUSSINESS",
                "XX TENDERED 2000 BUSSINESS"), Stream.of(rows("ten_online_bid"))
                .map(m -> m.getString("billstatus") + " " + m.getString("tenderstatus") + " "
                        + ((Date) m.get("biddate")).getTime() + " " + m.getString("backbidway")
                        + m.getString("backbidtype")).sorted().collect(Collectors.toList()));
    }

    @Test
    void aFailedBiddingIsCountedAndTheOthersAreStillSaved() throws Exception {
        DynamicObject project = saveProject("bid", "UNIONOPEN");
        saveBidding(project, "B");
        DynamicObject broken = saveBidding(project, "B");
        DynamicObject tender = BusinessDataServiceHelper.loadSingle(broken.getDynamicObject("mytender")
                .getPkValue(), "ten_mytender");
        // Emptying the tender's entry rows makes this bidding fail. The other bidding must still
        // be saved, and the flag must read "false".
        tender.getDynamicObjectCollection("entry").clear();
        save(tender);

        run("bid");

        assertEquals(1, rows("ten_online_bid").length);
        assertEquals("false", state("bid_TenBidingUpdate"));
    }

    @Test
    void withNothingToMoveTheStateIsLeftAsItWas() throws Exception {
        // A flag preset to false must survive a run that finds nothing to move.
        save(fill(BusinessDataServiceHelper.newDynamicObject("bid_schedulestate"), "number", "bid_TenBidingUpdate",
                "success", false));
        // Only a rebm bidding exists, so the bid run has nothing to move.
        saveBidding(saveProject("rebm", "UNIONOPEN"), "B");

        run("bid");

        assertEquals("false", state("bid_TenBidingUpdate"));
        assertEquals(0, rows("ten_online_bid").length);
    }

    @Test
    void moreThanAFlushOfBiddingsAreAllSaved() throws Exception {
        DynamicObject project = saveProject("bid", "UNIONOPEN");
        // 102 biddings with two sections each should give 102 ledger bills and 204 detail rows.
        for (int i = 0; i < 102; i++) {
            saveBidding(project, "B");
        }

        run("bid");

        assertEquals(102, rows("ten_online_bid").length);
        assertEquals(204, rows("ten_online_bid_detail").length);
    }
}
