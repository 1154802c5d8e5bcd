/*
 * Checks how BidOpenServiceImpl generates a project's opening bills against an in-memory store.
 * Each test starts from an empty store with the bid and rebm enable switches on. It saves a
 * project with its publish, invitation, roll sections or tenders, then calls createByLastStep or
 * saveBidOpen. It reloads the project's bills in creation order and compares open types, rounds,
 * statuses, creators and per-section supplier rows. The regeneration cases first invalidate a bill
 * by setting billstatus to XX, then expect the next bill to name it in sourcebillid and to carry
 * the next round's label.
 */
package kd.scm.bid.business.bill.serviceImpl;

import static kd.scm.bid.example.BidOpenExample.fill;
import static kd.scm.bid.example.BidOpenExample.ref;
import static kd.scm.bid.example.BidOpenExample.row;
import static kd.scm.bid.example.BidOpenExample.save;
import static kd.scm.bid.example.BidOpenExample.saveEnable;
import static kd.scm.bid.example.BidOpenExample.saveProject;
import static kd.scm.bid.example.BidOpenExample.savePublish;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.scm.bid.common.enums.BidStepEnum;

/** A project's opening bills, as the platform has the service generate them. */
class BidOpenCreateTest {

    /**
     * JUnit builds a new test instance for every test method by default, so each test gets its own
     * service object.
     */
    private final BidOpenServiceImpl service = new BidOpenServiceImpl();

    /**
     * Clearing first stops bills and settings of one test from reaching the next. Both switches
     * are saved on because the tender flags the tests expect depend on them, as
     * withEnableOffNoSupplierCountsAsTendered shows.
     */
    @BeforeEach
    void clearStore() {
        MemoryStore.clear();
        saveEnable("bid", true);
        saveEnable("rebm", true);
    }

    /**
     * Selects only id, filters on the project's primary key and sorts by createtime ascending.
     * Index 0 is therefore the earliest bill, which the split-opening order assertions rely on.
     */
    static DynamicObject[] bills(DynamicObject project) {
        return BusinessDataServiceHelper.load("bid_bidopen", "id",
                new QFilter[] {new QFilter("bidproject", "=", project.getPkValue())}, "createtime asc");
    }

    /** section name to "supplier:istender:deposittype" of its supplier rows */
    static Map<String, List<String>> suppliers(DynamicObject bill) {
        // Collectors.toMap throws IllegalStateException on a repeated key, so a bill checked here
        // needs distinct section names. Each value keeps the entry order of the supplier rows,
        // e.g. Alpha:true:NOTPAY.
        return bill.getDynamicObjectCollection("bidsection").stream().collect(Collectors.toMap(
                s -> s.getString("sectionname"), s -> s.getDynamicObjectCollection("supplierentry").stream()
                        .map(e -> e.getString("supplier.name") + ":" + e.getBoolean("supplier_istender") + ":"
                                + e.getString("supplier_deposittype")).collect(Collectors.toList())));
    }

    /**
     * A UNIONOPEN project published once should yield one bill: status D, open type MULTI, the
     * first-round label and creator 501. Both sections S1 and S2 carry the same three supplier
     * rows, with Beta not tendered and Gamma's deposit type UNPAY.
     */
    @Test
    void mergedOpeningFromAPublishSavesOneLiveBill() {
        // the publish has no evaluation feature: the project's is taken
        DynamicObject project = save(fill(saveProject("bid", "UNIONOPEN"), "evaluatedecideway",
                ref("bid_evaluatedecideway", 900, "Lowest price")));
        savePublish(project);

        // The step argument names the step just finished. Other tests pass BidProject or
        // SupplierInvitation to take the suppliers from the project or from an invitation instead.
        service.createByLastStep(project, BidStepEnum.BidPublish);

        DynamicObject[] bills = bills(project);
        assertEquals(1, bills.length);
        DynamicObject bill = bills[0];
        assertEquals("D", bill.getString("billstatus"));
        assertEquals("bid_bidopen", bill.getString("entitytypeid"));
        assertEquals("MULTI", bill.getString("opentype"));
        assertEquals("第一轮开标", bill.getString("listrounds"));
        assertEquals(501L, bill.getLong("creator.id"));
        // 900 is the evaluation method reference saved on the project above. Finding it on the
        // bill shows the project's value is used when the publish has none.
        assertEquals(900L, bill.getLong("evaluatedecideway"));
        List<String> expected = List.of("Alpha:true:NOTPAY", "Beta:false:NOTPAY", "Gamma:true:UNPAY");
        assertEquals(Map.of("S1", expected, "S2", expected), suppliers(bill));
        // Reads only the first section's material detail rows.
        DynamicObjectCollection details = bill.getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("supplierdetail");
        // Six rows are expected, and the first is Alpha's "S1 item 1" for Material 1 with quantity
        // 10.
        assertEquals(6, details.size());
        assertEquals("Alpha S1 item 1 Material 1 10", details.get(0).getString("pursupplier.name") + " "
                + details.get(0).getString("purentrycontent") + " " + details.get(0).getString("materialid.name")
                + " " + details.get(0).getString("qty"));
    }

    @Test
    void withEnableOffNoSupplierCountsAsTendered() {
        // Clears again after the shared setup, so that bid can be saved with its switch off
        // without the earlier on-record remaining.
        MemoryStore.clear();
        saveEnable("bid", false);
        DynamicObject project = saveProject("bid", "UNIONOPEN");
        savePublish(project);

        service.createByLastStep(project, BidStepEnum.BidPublish);

        // With the switch off, Alpha and Gamma come out not tendered as well, though the default
        // run marks them true.
        assertEquals(List.of("Alpha:false:NOTPAY", "Beta:false:NOTPAY", "Gamma:false:UNPAY"),
                suppliers(bills(project)[0]).get("S1"));
    }

    @Test
    void splitOpeningBusinessFirstSavesABusinessAndATechnicalBill() {
        // BUSSINESSTECH splits the opening into two bills: business first, technical second.
        DynamicObject project = saveProject("bid", "BUSSINESSTECH");
        savePublish(project);

        service.createByLastStep(project, BidStepEnum.BidPublish);

        DynamicObject[] bills = bills(project);
        assertEquals(2, bills.length);
        // The business bill is created by 501, and the technical bill below by 502.
        assertEquals("BUSSINESS 商务标 第一轮开标 501", bills[0].getString("opentype") + " "
                + bills[0].getString("opentypedescription") + " " + bills[0].getString("listrounds") + " "
                + bills[0].getLong("creator.id"));
        assertEquals("TECHNICAL 技术标 第一轮开标 502", bills[1].getString("opentype") + " "
                + bills[1].getString("opentypedescription") + " " + bills[1].getString("listrounds") + " "
                + bills[1].getLong("creator.id"));
    }

    @Test
    void splitOpeningTechnicalFirstPutsTheTechnicalBillFirst() {
        DynamicObject project = saveProject("bid", "TECHBUSINESS");
        savePublish(project);

        // saveBidOpen takes the project id and an isTenNew flag. With false it generates the same
        // bills as createByLastStep, and TECHBUSINESS makes the technical bill the earlier one.
        service.saveBidOpen((Long) project.getPkValue(), false);

        DynamicObject[] bills = bills(project);
        assertEquals("TECHNICAL:502 BUSSINESS:501", bills[0].getString("opentype") + ":"
                + bills[0].getLong("creator.id") + " " + bills[1].getString("opentype") + ":"
                + bills[1].getLong("creator.id"));
    }

    @Test
    void splitRegenerationAddsOnlyTheInvalidatedTypesNextRound() {
        DynamicObject project = saveProject("bid", "BUSSINESSTECH");
        savePublish(project);
        service.createByLastStep(project, BidStepEnum.BidPublish);
        DynamicObject technical = bills(project)[1];
        // Invalidates only the technical bill. XX is the status the regeneration looks for.
        save(fill(technical, "billstatus", "XX"));

        // Expects the live business bill to be left alone and exactly one new technical bill to be
        // added.
        service.saveBidOpen((Long) project.getPkValue(), false);

        DynamicObject[] bills = bills(project);
        assertEquals(3, bills.length);
        assertEquals("BUSSINESS:D TECHNICAL:XX TECHNICAL:D 第二轮开标", bills[0].getString("opentype") + ":"
                + bills[0].getString("billstatus") + " " + bills[1].getString("opentype") + ":"
                + bills[1].getString("billstatus") + " " + bills[2].getString("opentype") + ":"
                + bills[2].getString("billstatus") + " " + bills[2].getString("listrounds"));
        // The new technical bill points back at the invalidated one it replaces.
        assertEquals(technical.getPkValue(), bills[2].get("sourcebillid"));
    }

    @Test
    void aSecondCallKeepsTheLiveBill() {
        DynamicObject project = saveProject("bid", "UNIONOPEN");
        savePublish(project);

        service.createByLastStep(project, BidStepEnum.BidPublish);
        // Calls the overload that also takes an options map, passed null here. The existing live
        // bill is expected to be kept, so the count stays at one.
        service.createByLastStep(project, null, BidStepEnum.BidPublish);

        assertEquals(1, bills(project).length);
    }

    @Test
    void isTenNewLeavesTheMaterialRowsOut() {
        DynamicObject project = saveProject("bid", "UNIONOPEN");
        savePublish(project);

        // With isTenNew true the supplier rows are still written, but no material detail rows are.
        service.saveBidOpen((Long) project.getPkValue(), true);

        DynamicObject section = bills(project)[0].getDynamicObjectCollection("bidsection").get(0);
        assertEquals(3, section.getDynamicObjectCollection("supplierentry").size());
        assertEquals(0, section.getDynamicObjectCollection("supplierdetail").size());
    }

    @Test
    void aRebmProjectAsItsOwnSourceGetsARebmBillWithListAndResourceFields() {
        DynamicObject project = saveProject("rebm", "UNIONOPEN");
        // Turning bidpublish off makes the project its own source, so the sections come from
        // bidrollsection rather than from a publish.
        project.set("bidpublish", false);
        DynamicObjectCollection roll = project.getDynamicObjectCollection("bidrollsection");
        DynamicObject rollSection = row(roll, "seq", 1, "rollsectionname", "S2");
        row(rollSection.getDynamicObjectCollection("supplierentry"), "seq", 1, "supplier",
                ref("bd_supplier", 301, "Alpha"), "tenderstatus", "TENDERED");
        save(project);

        // Saved under the rebm app, the project is expected to get a rebm_bidopen bill that links
        // back to it.
        service.createByLastStep(project, BidStepEnum.BidProject);

        DynamicObject bill = bills(project)[0];
        assertEquals("rebm_bidopen", bill.getString("entitytypeid"));
        assertEquals(project.getPkValue(), bill.getDynamicObject("bidproject").getPkValue());
        DynamicObject section = bill.getDynamicObjectCollection("bidsection").get(0);
        assertEquals("S2", section.getString("sectionname"));
        DynamicObject detail = section.getDynamicObjectCollection("supplierdetail").get(0);
        // Detail rows of this bill carry a list number, a list name and resource item 801 where
        // the bid bills carry a material.
        assertEquals("S2 item 1 L1 List 1 801", detail.getString("purentrycontent") + " "
                + detail.getString("listnumber") + " " + detail.getString("listname") + " "
                + detail.getLong("resourceitem.id"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"bid", "rebm"})
    void aSupplierInvitationOfAnInvitedBiddingLeavesOutUnconfirmedAndRejectedSuppliers(String app) {
        DynamicObject project = saveProject(app, "UNIONOPEN");
        fill(project, "bidpublish", false, "supplierinvitation", true, "bidmode", "INVITED");
        save(project);
        // The invitation form id is built from the app prefix, giving bid_supplierinvitation or
        // rebm_supplierinvitation.
        DynamicObject invitation = fill(BusinessDataServiceHelper.newDynamicObject(app + "_supplierinvitation"),
                "bidproject", project, "org", project.get("org"));
        DynamicObjectCollection rows = row(invitation.getDynamicObjectCollection("bidsection"), "seq", 1,
                "sectionname", "S1").getDynamicObjectCollection("supplierentry");
        String[] statuses = {"CONFIRMED", "UNCONFIRM", "REJECTED"};
        for (int i = 0; i < statuses.length; i++) {
            // Supplier ids 301 to 303 are named after their invitation status, so the surviving
            // row's name shows which status was kept. All three are TENDERED, so only the
            // invitation status can exclude a row.
            row(rows, "seq", i + 1, "supplier", ref("bd_supplier", 301 + i, statuses[i]), "invitationstatus",
                    statuses[i], "tenderstatus", "TENDERED");
        }
        save(invitation);

        // Only the CONFIRMED supplier is expected in S1; the UNCONFIRM and REJECTED ones are left
        // out.
        service.createByLastStep(project, BidStepEnum.SupplierInvitation);

        assertEquals(Map.of("S1", List.of("CONFIRMED:true:NOTPAY")), suppliers(bills(project)[0]));
    }

    @Test
    void regenerationAfterAnInvalidatedRoundTakesTenderFlagsAndDeadlineFromTheNewRound() {
        DynamicObject project = saveProject("bid", "UNIONOPEN");
        DynamicObject publish = savePublish(project);
        // A distinct instant written on the publish, so equality proves the new bill's deadline
        // came from there.
        Date newDeadline = new Date(5000L);
        save(fill(publish, "probidopendeadline", newDeadline));
        service.createByLastStep(project, BidStepEnum.BidPublish);
        DynamicObject first = bills(project)[0];
        save(fill(first, "billstatus", "XX"));
        // in the new round only Beta has tendered
        DynamicObject tender = fill(BusinessDataServiceHelper.newDynamicObject("ten_mytender"), "bidproject",
                project, "supplier", ref("bd_supplier", 302, "Beta"), "tenderstatus", "TENDERED");
        // The tender's entry names section S1, so Beta's flag should change only on the S1 row.
        row(tender.getDynamicObjectCollection("entry"), "sectionname", "S1");
        save(tender);

        // isInvalid true in the options map asks for regeneration after the invalidated first
        // bill.
        service.createByLastStep(project, Map.of("isInvalid", true), BidStepEnum.BidPublish);

        // The second bill by createtime is the regenerated one.
        DynamicObject bill = bills(project)[1];
        assertEquals("第二轮开标", bill.getString("listrounds"));
        assertEquals(newDeadline, bill.get("bidopendeadline"));
        assertEquals(first.getPkValue(), bill.get("sourcebillid"));
        // The tender flags now follow the new tender record: only Beta is true, and Alpha and
        // Gamma, true in the first round, turn false.
        assertEquals(List.of("Alpha:false:NOTPAY", "Beta:true:NOTPAY", "Gamma:false:UNPAY"),
                suppliers(bill).get("S1"));
    }

    @Test
    void regenerationOfAProjectSourcedOpeningFindsTheTendersByRollSectionName() {
        DynamicObject project = saveProject("bid", "UNIONOPEN");
        project.set("bidpublish", false);
        DynamicObject rollSection = row(project.getDynamicObjectCollection("bidrollsection"), "seq", 1,
                "rollsectionname", "S2");
        row(rollSection.getDynamicObjectCollection("supplierentry"), "seq", 1, "supplier",
                ref("bd_supplier", 301, "Alpha"));
        save(project);
        DynamicObject tender = fill(BusinessDataServiceHelper.newDynamicObject("ten_mytender"), "bidproject",
                project, "supplier", ref("bd_supplier", 301, "Alpha"), "tenderstatus", "TENDERED");
        // The tender entry's section name matches the roll section name S2, which is how the
        // regeneration is expected to find it.
        row(tender.getDynamicObjectCollection("entry"), "sectionname", "S2");
        save(tender);

        service.createByLastStep(project, Map.of("isInvalid", true), BidStepEnum.BidProject);

        // Alpha is expected to be tendered in S2 because of the matching tender record; its roll
        // row saved above carries no tender status.
        assertEquals(Map.of("S2", List.of("Alpha:true:NOTPAY")), suppliers(bills(project)[0]));
    }

    @Test
    void toChineseSpellsTheRound() {
        // toChinese turns a decimal digit string into Chinese numerals. "105" gives 一百零五, with 零
        // standing for the zero in the tens place.
        assertEquals("三", BidOpenServiceImpl.toChinese("3"));
        assertEquals("一百零五", BidOpenServiceImpl.toChinese("105"));
    }
}
