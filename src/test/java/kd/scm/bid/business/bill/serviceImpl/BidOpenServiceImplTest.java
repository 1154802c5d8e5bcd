/*
 * Exercises BidOpenServiceImpl's operations beyond bill generation against an in-memory store.
 * Covered are carrying an invalidated round into the next bill, pricing suppliers from question
 * clarifications and business talks, bill lookups, expert lookup and release, file counts and file
 * cleanup, conversion of rates from percent to fractions, opening notifications, merging re-tender
 * suppliers, and copying supplier files. Before each test a fresh bid project and its publish are
 * saved. openBill generates a bill from that publish and returns the newest one, and
 * invalidatedRound edits such a bill and saves it as XX. Many tests also read back the
 * is_again_bidding flag the service writes on the clarifications and talks: 1 on those it took,
 * unchanged on the rest.
 */
package kd.scm.bid.business.bill.serviceImpl;

import static kd.scm.bid.business.bill.serviceImpl.BidOpenCreateTest.bills;
import static kd.scm.bid.example.BidOpenExample.fill;
import static kd.scm.bid.example.BidOpenExample.ref;
import static kd.scm.bid.example.BidOpenExample.row;
import static kd.scm.bid.example.BidOpenExample.save;
import static kd.scm.bid.example.BidOpenExample.saveEnable;
import static kd.scm.bid.example.BidOpenExample.saveProject;
import static kd.scm.bid.example.BidOpenExample.savePublish;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.scm.bid.common.enums.BidStepEnum;

/** The bid-open service's other operations, on data saved as the platform's forms save it. */
class BidOpenServiceImplTest {

    /**
     * JUnit creates a new test instance per method by default, so this service and the two fields
     * below never carry over between tests.
     */
    private final BidOpenServiceImpl service = new BidOpenServiceImpl();

    /**
     * Reassigned in setup, so a test may change and re-save it, as the evaluation and
     * business-talk tests do.
     */
    private DynamicObject project;

    private DynamicObject publish;

    /**
     * Clearing the store first means every bill, file, talk and message the tests count comes from
     * the current test only.
     */
    @BeforeEach
    void saveProjectAndPublish() {
        MemoryStore.clear();
        saveEnable("bid", true);
        project = saveProject("bid", "UNIONOPEN");
        publish = savePublish(project);
    }

    /**
     * Runs createByLastStep again on each call and returns the last bill by createtime. After an
     * invalidated round it therefore returns the newly generated bill, not the XX one.
     */
    private DynamicObject openBill() {
        service.createByLastStep(project, BidStepEnum.BidPublish);
        return bills(project)[bills(project).length - 1];
    }

    /**
     * findFirst().get() throws NoSuchElementException if no section has the name, so a missing
     * section fails the test at once.
     */
    private static DynamicObject section(DynamicObject bill, String name) {
        return bill.getDynamicObjectCollection("bidsection").stream()
                .filter(s -> name.equals(s.getString("sectionname"))).findFirst().get();
    }

    /**
     * Matches on the referenced supplier id. As above, a missing supplier throws rather than
     * returning null.
     */
    private static DynamicObject supplierRow(DynamicObject section, long supplierId) {
        return section.getDynamicObjectCollection("supplierentry").stream()
                .filter(s -> s.getLong("supplier.id") == supplierId).findFirst().get();
    }

    /**
     * Collects the detail rows of one supplier in their entry order, which the ordered price lists
     * in the assertions depend on.
     */
    private static List<DynamicObject> details(DynamicObject section, long supplierId) {
        return section.getDynamicObjectCollection("supplierdetail").stream()
                .filter(d -> d.getLong("pursupplier.id") == supplierId).collect(Collectors.toList());
    }

    /**
     * Reads the base-data ids of an attachment entry, e.g. 601 for the tech attachment saved in
     * invalidatedRound.
     */
    private static List<Long> attachIds(DynamicObject row, String field) {
        return row.getDynamicObjectCollection(field).stream().map(a -> a.getLong("fbasedataid.id"))
                .collect(Collectors.toList());
    }

    /**
     * Saves a bos_attachment record keyed by form id, bill primary key and panel. panel() below
     * reads the names back by the same three fields.
     */
    private static DynamicObject attachment(String form, Object pk, String panel, String name) {
        return save(fill(BusinessDataServiceHelper.newDynamicObject("bos_attachment"), "fbilltype", form,
                "finterid", pk, "fattachmentpanel", panel, "fattachmentname", name));
    }

    private static DynamicObject load(String form, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, form);
    }

    /** The first round's bill, edited as the opening form would and then invalidated (XX). */
    private DynamicObject invalidatedRound() {
        DynamicObject bill = openBill();
        fill(bill, "baseprice", BigDecimal.ONE, "techweight", 60, "comweight", 40);
        // Adds an expert row and an evaluation type with one scored item, so the carry test can
        // find them again on the next bill.
        row(bill.getDynamicObjectCollection("bidopen_proficient"), "proficient", ref("bid_proficient", 901, "Expert"),
                "proficient_technical", true, "selectionmethod", "RANDOM");
        DynamicObject evalType = row(bill.getDynamicObjectCollection("entryentity"), "type1", "TECH", "seq", 1);
        row(evalType.getDynamicObjectCollection("bidopen_evalitementry"), "item", "Quality", "score", 10, "seq", 1);
        DynamicObject s1 = section(bill, "S1");
        DynamicObject alpha = supplierRow(s1, 301);
        // Alpha in S1 gets a tender price, a tax rate and a manager, and all of Alpha's detail
        // rows get price 50.
        fill(alpha, "supplier_tenderprice", new BigDecimal("1000"), "supplier_taxrate", new BigDecimal("13"),
                "supplier_manager", "Zhou");
        row(alpha.getDynamicObjectCollection("supplier_techattach"), "fbasedataid", ref("bd_attachment", 601, "t"));
        details(s1, 301).forEach(d -> d.set("inclutaxprice", new BigDecimal("50")));
        DynamicObject gamma = supplierRow(s1, 303);
        // Gamma gets an untender flag, type, reason and attachment 602, all expected to reappear
        // on the next round's Gamma row.
        fill(gamma, "untenderflag", true, "untendertype", "NOTIME", "untenderreason", "busy");
        row(gamma.getDynamicObjectCollection("untenderattach"), "fbasedataid", ref("bd_attachment", 602, "u"));
        // Bottom section S1 gets two audited amounts (100 and 50) and S2 gets one (30). Together
        // they add up to 180, the base price the new bill is expected to show.
        for (Object[] bottom : new Object[][] {{"S1", new String[] {"100", "50"}}, {"S2", new String[] {"30"}}}) {
            DynamicObject b = row(bill.getDynamicObjectCollection("bottomsection"), "botsectionname", bottom[0]);
            for (String amount : (String[]) bottom[1]) {
                row(b.getDynamicObjectCollection("bottomentry"), "finalauditamount", new BigDecimal(amount));
            }
        }
        // Saving with XX makes this the invalidated previous round for the next openBill.
        return save(fill(bill, "billstatus", "XX"));
    }

    // carry the previous invalidated round into the new bill

    @Test
    void aNewRoundCarriesThePreviousInvalidatedBill() {
        // The invitation is linked from the publish so the test can check that the new bill
        // records its id.
        DynamicObject invitation = save(fill(BusinessDataServiceHelper.newDynamicObject("bid_supplierinvitation"),
                "bidproject", project));
        save(fill(publish, "supplierinvitationid", invitation));
        // Gamma is marked untendered on every publish section it appears in.
        supplierRowsOfPublish().filter(s -> s.getLong("supplier.id") == 303)
                .forEach(s -> s.set("tenderstatus", "UNTENDERED"));
        save(publish);
        DynamicObject old = invalidatedRound();

        // The bill generated after the invalidated round.
        DynamicObject bill = openBill();

        assertEquals(old.getPkValue(), bill.get("sourcebillid"));
        assertEquals(publish.getPkValue(), bill.get("bidpublishid"));
        assertEquals(invitation.getPkValue(), bill.get("supplierinvitationid"));
        // iscarry true marks a bill filled from an invalidated one; without such a bill it stays
        // false.
        assertTrue(bill.getBoolean("iscarry"));
        // 180 is expected rather than the 1 saved on the invalidated bill.
        assertEquals(new BigDecimal("180"), bill.getBigDecimal("baseprice"));
        assertEquals(60, bill.getLong("techweight"));
        assertEquals("901 RANDOM", bill.getDynamicObjectCollection("bidopen_proficient").get(0)
                .getString("proficient.id") + " " + bill.getDynamicObjectCollection("bidopen_proficient").get(0)
                .getString("selectionmethod"));
        assertEquals("Quality", bill.getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("bidopen_evalitementry").get(0).getString("item"));
        assertEquals(List.of("S1", "S2"), bill.getDynamicObjectCollection("bottomsection").stream()
                .map(b -> b.getString("botsectionname")).collect(Collectors.toList()));
        DynamicObject alpha = supplierRow(section(bill, "S1"), 301);
        assertEquals(new BigDecimal("1000"), alpha.getBigDecimal("supplier_tenderprice"));
        assertEquals("Zhou", alpha.getString("supplier_manager"));
        assertEquals(List.of(601L), attachIds(alpha, "supplier_techattach"));
        // Both of Alpha's detail rows keep the 50 from the previous round.
        assertEquals(List.of("50", "50"), details(section(bill, "S1"), 301).stream()
                .map(d -> d.getString("inclutaxprice")).collect(Collectors.toList()));
        DynamicObject gamma = supplierRow(section(bill, "S1"), 303);
        assertEquals("true NOTIME busy [602]", gamma.getBoolean("untenderflag") + " "
                + gamma.getString("untendertype") + " " + gamma.getString("untenderreason") + " "
                + attachIds(gamma, "untenderattach"));
        // Beta has not tendered: it keeps this round's empty prices
        assertEquals(BigDecimal.ZERO, supplierRow(section(bill, "S2"), 302).getBigDecimal("supplier_tenderprice"));
    }

    /**
     * Flattens the supplier rows of every publish section into one stream.
     */
    private Stream<DynamicObject> supplierRowsOfPublish() {
        return publish.getDynamicObjectCollection("bidsection").stream()
                .flatMap(s -> s.getDynamicObjectCollection("supplierentry").stream());
    }

    @Test
    void withoutAnInvalidatedBillTheNewBillKeepsItsOwnValues() {
        DynamicObject bill = openBill();

        // With no XX bill there is nothing to carry: sourcebillid is null and iscarry is false,
        // while the publish link is still set.
        assertNull(bill.get("sourcebillid"));
        assertEquals(publish.getPkValue(), bill.get("bidpublishid"));
        assertEquals(false, bill.getBoolean("iscarry"));
    }

    /**
     * Builds an audited (C) clarification for Alpha in S1, keyed "301S1" and flagged 0. It takes a
     * submit time, a resubmission flag, a type and a price, and holds a detail row priced 88, a
     * 30-day work period, and one tech and one commercial attachment named after the price. The
     * names make it visible which clarification a bill took.
     */
    private DynamicObject clarification(long submitted, boolean resubmitted, String type, String price) {
        DynamicObject c = fill(BusinessDataServiceHelper.newDynamicObject("bid_questionclarify"), "bidproject",
                project, "clarifysupplier", "301S1", "billstatus", "C", "clarifytype", type,
                "resubmisstenders", resubmitted, "is_again_bidding", "0", "submitdate", new Date(submitted),
                "tenderprice", new BigDecimal(price), "workday", 30);
        row(row(c.getDynamicObjectCollection("bidsection"), "sectionname", "S1")
                .getDynamicObjectCollection("supplierdetail"), "purentrycontent", "S1 item 1", "pursupplier",
                ref("bd_supplier", 301, "Alpha"), "materialid", ref("bd_material", 701, "Material 1"),
                "inclutaxprice", new BigDecimal("88"));
        save(c);
        attachment("bid_questionclarify", c.getPkValue(), "techattachment", "tech-" + price);
        attachment("bid_questionclarify", c.getPkValue(), "commercattachment", "com-" + price);
        return c;
    }

    @Test
    void withBidEvaluationTheNewestResubmittedClarificationSetsThePrices() {
        // The prices come from clarifications only when the project's bidevaluation switch is on.
        save(fill(project, "bidevaluation", true));
        invalidatedRound();
        DynamicObject older = clarification(1000, true, "BUSSINESS", "800");
        DynamicObject newest = clarification(2000, true, "MULTI", "900");
        // Only resubmitted clarifications count. Of the two here, the one submitted at 2000
        // (MULTI, price 900) is newer than the one at 1000.
        DynamicObject notResubmitted = clarification(3000, false, "BUSSINESS", "700");

        DynamicObject bill = openBill();

        DynamicObject alpha = supplierRow(section(bill, "S1"), 301);
        // Alpha takes 900 and a work period of 30 from the newest resubmitted clarification.
        assertEquals("900 30", alpha.getString("supplier_tenderprice") + " " + alpha.getString("supplier_workday"));
        // Its attachments replace the carried tech attachment 601 instead of adding to it.
        assertEquals(List.of("tech-900"), names(alpha, "supplier_techattach"));
        assertEquals(List.of("com-900"), names(alpha, "supplier_comattach"));
        // The clarification's single detail row replaces only the first carried price (88); the
        // second keeps 50.
        assertEquals(List.of("88", "50"), details(section(bill, "S1"), 301).stream()
                .map(d -> d.getString("inclutaxprice")).collect(Collectors.toList()));
        // Only the clarification that was used gets flag 1.
        assertEquals("1 0 0", load("bid_questionclarify", newest.getPkValue()).getString("is_again_bidding") + " "
                + load("bid_questionclarify", older.getPkValue()).getString("is_again_bidding") + " "
                + load("bid_questionclarify", notResubmitted.getPkValue()).getString("is_again_bidding"));
    }

    private static List<String> names(DynamicObject row, String field) {
        return row.getDynamicObjectCollection(field).stream().map(a -> a.getString("fbasedataid.name"))
                .collect(Collectors.toList());
    }

    @Test
    void aTechnicalOpeningTakesOnlyTheTechnicalClarificationsAttachments() {
        save(fill(project, "bidevaluation", true));
        DynamicObject business = clarification(2000, true, "BUSSINESS", "900");
        DynamicObject technical = clarification(1000, true, "TECHNICAL", "500");
        DynamicObject bill = openBill();
        DynamicObject s1 = section(bill, "S1");
        DynamicObject alpha = supplierRow(s1, 301);

        service.setQuestionPrice(s1, alpha, "bid", project, s1.getDynamicObjectCollection("supplierdetail"),
                "TECHNICAL");

        assertEquals(BigDecimal.ZERO, alpha.getBigDecimal("supplier_tenderprice"));
        assertEquals(List.of("tech-500"), names(alpha, "supplier_techattach"));
        assertEquals(List.of(), names(alpha, "supplier_comattach"));
        assertEquals("1 0", load("bid_questionclarify", technical.getPkValue()).getString("is_again_bidding") + " "
                + load("bid_questionclarify", business.getPkValue()).getString("is_again_bidding"));
    }

    /**
     * Builds a talk for Alpha in S1 with a given status, judge number and new price. It fixes tax
     * 6, an ex-VAT amount of 870.6, a rate of 2, tech attachment 611, business attachment 612 and
     * a detail row priced 77 at tax rate 6, all flagged 0.
     */
    private DynamicObject busTalk(String status, int judgeNum, String price) {
        DynamicObject talk = fill(BusinessDataServiceHelper.newDynamicObject("bid_bustalk"), "bidproject", project,
                "billstatus", status, "is_again_bidding", "0", "judge_num", judgeNum);
        DynamicObject s1 = row(talk.getDynamicObjectCollection("bidsection"), "sectionname", "S1");
        DynamicObject alpha = row(s1.getDynamicObjectCollection("supplierentry"), "supplier",
                ref("bd_supplier", 301, "Alpha"), "new_price", new BigDecimal(price), "taxrate", new BigDecimal("6"),
                "bus_exceptvat", new BigDecimal("870.6"), "newrate", new BigDecimal("2"));
        row(alpha.getDynamicObjectCollection("technology_new"), "fbasedataid", ref("bd_attachment", 611, "t"));
        row(alpha.getDynamicObjectCollection("business_new"), "fbasedataid", ref("bd_attachment", 612, "b"));
        row(s1.getDynamicObjectCollection("supplierdetail"), "pursupplier", ref("bd_supplier", 301, "Alpha"),
                "purentrycontent", "S1 item 1", "materialid", ref("bd_material", 701, "Material 1"),
                "materialdes", "Grade 1", "inclutaxprice", new BigDecimal("77"), "staxrate", new BigDecimal("6"));
        return save(talk);
    }

    @Test
    void withBusinessTalkTheAuditedTalksNotYetCarriedSetThePrices() {
        save(fill(project, "bidbustalk", true));
        invalidatedRound();
        // Audited (C) and completed (F) talks count, a saved (A) talk does not, and a talk already
        // flagged 1 is skipped.
        DynamicObject audited = busTalk("C", 1, "940");
        DynamicObject completed = busTalk("F", 2, "950");
        DynamicObject saved = busTalk("A", 3, "990");
        DynamicObject carried = save(fill(busTalk("C", 4, "999"), "is_again_bidding", "1"));

        DynamicObject bill = openBill();

        DynamicObject alpha = supplierRow(section(bill, "S1"), 301);
        // 950 is expected from the F talk with judge_num 2, the higher of the two counted talks.
        assertEquals("950 870.6", alpha.getString("supplier_tenderprice") + " " + alpha.getString("supplier_exceptvat"));
        // The talk's tech attachment 611 is appended after the carried 601, while the commercial
        // attachments hold only 612.
        assertEquals(List.of(601L, 611L), attachIds(alpha, "supplier_techattach"));
        assertEquals(List.of(612L), attachIds(alpha, "supplier_comattach"));
        assertEquals("77 6", details(section(bill, "S1"), 301).get(0).getString("inclutaxprice") + " "
                + details(section(bill, "S1"), 301).get(0).getString("taxrate"));
        // The two counted talks are flagged 1, the saved one stays 0, and the already-carried one
        // keeps its 1.
        assertEquals("1 1 0 1", Stream.of(audited, completed, saved, carried)
                .map(t -> load("bid_bustalk", t.getPkValue()).getString("is_again_bidding"))
                .collect(Collectors.joining(" ")));
    }

    @Test
    void setBusPriceSetsPricesAndBusinessAttachmentsFromTalksFlaggedZero() {
        save(fill(project, "bidbustalk", true));
        DynamicObject talk = busTalk("C", 1, "940");
        // A talk whose flag is an empty string is not taken and keeps the empty string.
        DynamicObject blank = save(fill(busTalk("C", 2, "990"), "is_again_bidding", ""));
        DynamicObject s1 = section(openBill(), "S1");
        DynamicObject alpha = supplierRow(s1, 301);

        // Calling setBusPrice directly fills one supplier row and its detail rows from the talks
        // for that section.
        service.setBusPrice(s1, alpha, "bid", project, s1.getDynamicObjectCollection("supplierdetail"));

        assertEquals("940 870.6", alpha.getString("supplier_tenderprice") + " " + alpha.getString("supplier_exceptvat"));
        assertEquals(List.of(612L), attachIds(alpha, "supplier_comattach"));
        // The detail row gets an amount including tax of 940, the same as the talk's new price.
        assertEquals(new BigDecimal("940"), details(s1, 301).get(0).getBigDecimal("inclutaxamount"));
        assertEquals("1", load("bid_bustalk", talk.getPkValue()).getString("is_again_bidding"));
        assertEquals("", load("bid_bustalk", blank.getPkValue()).getString("is_again_bidding"));
    }

    // look up opening bills

    @Test
    void lookUpsReturnTheSavedBills() {
        DynamicObject bill = openBill();
        Long id = (Long) bill.getPkValue();

        assertEquals(id, service.getBidOpenByProjectId((Long) project.getPkValue()).getPkValue());
        assertEquals(id, service.getBidOpenById(id).getPkValue());
        assertEquals("D", service.getBidOpenById(id, "id,billstatus").getString("billstatus"));
        assertEquals(id, service.getAllBidOpenById(id).getPkValue());
        assertEquals(id, service.getBidOpenByIdAndType(id, "bid").getPkValue());
        assertEquals(id, service.getBidOpenArrayByProjectId(project.getPkValue())[0].getPkValue());
        assertEquals("bid_bidopen", service.getFormId());
        // For an unknown id, getBidOpenByIdAndType returns null, while getBidOpenById throws
        // IllegalArgumentException.
        assertNull(service.getBidOpenByIdAndType(12345L, "bid"));
        assertThrows(IllegalArgumentException.class, () -> service.getBidOpenById(12345L));

        // Once the bill is XX, the lookup by project finds no bill.
        save(fill(bill, "billstatus", "XX"));
        assertNull(service.getBidOpenByProjectId((Long) project.getPkValue()));
    }

    // evaluation experts

    @Test
    void expertsAreFoundByIds() {
        // Saves experts 901 to 903, each with telephone "13" followed by its id, e.g. 13902.
        for (long id = 901; id <= 903; id++) {
            save(fill(BusinessDataServiceHelper.newDynamicObject("bid_proficient"), "id", id, "name", "E" + id,
                    "telephone", "13" + id));
        }

        // Only the requested ids come back, in the order 901 and 903.
        DynamicObjectCollection experts = service.listProficientsByIds(new Long[] {901L, 903L});

        assertEquals(List.of("E901", "E903"), experts.stream().map(e -> e.getString("name"))
                .collect(Collectors.toList()));
        assertEquals("13902", service.getProficientF7ById(902L).getString("telephone"));
    }

    // a supplier's file count

    @Test
    void updateFileNumberWritesOnlyThatSuppliersRowOfThatSection() {
        DynamicObject bill = openBill();
        long s1 = section(bill, "S1").getLong("id");

        // Writes 4 to one field, only on Beta's (302) row in section S1.
        service.updateFileNumber((Long) bill.getPkValue(), s1, 302L, "supplier_techfilenum", 4);

        DynamicObject saved = service.getBidOpenById((Long) bill.getPkValue());
        assertEquals(4, supplierRow(section(saved, "S1"), 302).getLong("supplier_techfilenum"));
        assertEquals(0, supplierRow(section(saved, "S1"), 301).getLong("supplier_techfilenum"));
        // Beta's row in S2 keeps 0, so both the section id and the supplier id must match.
        assertEquals(0, supplierRow(section(saved, "S2"), 302).getLong("supplier_techfilenum"));
    }

    // supplier files a bill no longer uses

    private static DynamicObject supplierFile(Object sectionId, long supplierId, String type) {
        return save(fill(BusinessDataServiceHelper.newDynamicObject("bid_supplier_file"), "sectionid", sectionId,
                "supplierid", supplierId, "type", type));
    }

    /**
     * Renders each stored file as supplier id followed by type, sorted, e.g. "301techFile".
     */
    private static List<String> fileTypes() {
        return Stream.of(BusinessDataServiceHelper.load("bid_supplier_file", "type", null))
                .map(f -> f.getString("supplierid") + f.getString("type")).sorted().collect(Collectors.toList());
    }

    @Test
    void deleteUselessFileKeepsEachSuppliersFourFilesOfASavedBill() {
        DynamicObject bill = openBill();
        Object s1 = section(bill, "S1").getPkValue();
        // Seven records in all: six in S1 for Alpha, techFile twice among them, and a draftFile
        // under a section id no bill has.
        for (String type : new String[] {"techFile", "comFile", "tenFile", "otherFile", "draftFile", "techFile"}) {
            supplierFile(s1, 301, type);
        }
        supplierFile(12345L, 301, "draftFile");
        // Status A; the next test shows that a bill left at D loses no files when the flag is
        // true.
        save(fill(bill, "billstatus", "A"));

        service.deleteUselessFile((Long) bill.getPkValue(), true);

        // Five records remain, one of each type.
        assertEquals(List.of("301comFile", "301draftFile", "301otherFile", "301techFile", "301tenFile"), fileTypes());
    }

    @Test
    void deleteUselessFileOfABillNotBegunDeletesAllItsFilesOnlyWithEnableOff() {
        DynamicObject bill = openBill();
        supplierFile(section(bill, "S1").getPkValue(), 301, "techFile");
        supplierFile(section(bill, "S2").getPkValue(), 302, "comFile");

        // With the flag true, a bill still at D keeps both files.
        service.deleteUselessFile((Long) bill.getPkValue(), true);
        assertEquals(2, fileTypes().size());

        // With the flag false, every file of the bill's sections is deleted.
        service.deleteUselessFile((Long) bill.getPkValue(), false);
        assertEquals(List.of(), fileTypes());
    }

    // release the experts

    @Test
    void invalidProficientsReleasesTheExpertsOnlyWhenTheBillIsOpen() {
        DynamicObject bill = openBill();
        row(bill.getDynamicObjectCollection("bidopen_proficient"), "proficient", ref("bid_proficient", 901, "E"));
        save(bill);
        save(fill(BusinessDataServiceHelper.newDynamicObject("bid_proficientpro"), "proficient",
                ref("bid_proficient", 901, "E"), "bidproject", project));
        // A second link of the same expert to project 4711, which must survive.
        save(fill(BusinessDataServiceHelper.newDynamicObject("bid_proficientpro"), "proficient",
                ref("bid_proficient", 901, "E"), "bidproject", ref("bid_project", 4711, "Other")));

        // The bill is still D, so nothing is released and both links remain.
        service.invalidProficients((Long) project.getPkValue());
        assertEquals(2, BusinessDataServiceHelper.load("bid_proficientpro", "id", null).length);

        // At status E, only the link to this project is deleted.
        save(fill(bill, "billstatus", "E"));
        service.invalidProficients((Long) project.getPkValue());
        DynamicObject[] links = BusinessDataServiceHelper.load("bid_proficientpro", "id", null);
        assertEquals(1, links.length);
        assertEquals(4711L, links[0].getLong("bidproject.id"));
    }

    // rates from percent to fractions

    @Test
    void updateRateEntityDataDividesTaxAndCostRatesBy100() {
        DynamicObject bill = openBill();
        DynamicObject s1 = section(bill, "S1");
        fill(supplierRow(s1, 301), "supplier_taxrate", new BigDecimal("13"), "supplier_rate", new BigDecimal("5"));
        fill(details(s1, 301).get(0), "taxrate", new BigDecimal("9"), "costrate", new BigDecimal("2"));

        // Divides the supplier's tax and cost rates and the detail rows' tax and cost rates by
        // 100, e.g. 13 becomes 0.13.
        service.updateRateEntityData(bill);

        assertEquals("0.13 0.05 0.09 0.02", supplierRow(s1, 301).getString("supplier_taxrate") + " "
                + supplierRow(s1, 301).getString("supplier_rate") + " " + details(s1, 301).get(0).getString("taxrate")
                + " " + details(s1, 301).get(0).getString("costrate"));
    }

    // tell the members that opening has begun

    private static List<String> messages() {
        // Loads messages sorted by receiver and renders each as receiver, template scene, form id
        // and notify type.
        return Stream.of(BusinessDataServiceHelper.load("bid_message", "id", null, "receiver asc"))
                .map(m -> m.getString("receiver") + " " + m.getString("tplScene") + " " + m.getString("formId")
                        + " " + m.getString("notifytype"))
                .collect(Collectors.toList());
    }

    @Test
    void sendMessageReachesEachMemberOfTheOpenTypesCodesOnce() {
        save(fill(project, "bidopentype", "BUSSINESSTECH"));
        service.createByLastStep(project, BidStepEnum.BidPublish);
        // A channel for scene createbidbuopen on bid_bidopen sets the notify type to email.
        save(fill(BusinessDataServiceHelper.newDynamicObject("bid_msgchannel"), "scene", "createbidbuopen",
                "formid", "bid_bidopen", "notifytype", "email"));

        // BUSSINESS sends scene createbidbuopen once to each of members 501 and 503, and links
        // each message to the business bill.
        service.sendMessage(project, "BUSSINESS");
        assertEquals(List.of("501 createbidbuopen bid_bidopen email", "503 createbidbuopen bid_bidopen email"),
                messages());
        DynamicObject business = bills(project)[0];
        assertEquals(business.getPkValue(), BusinessDataServiceHelper.load("bid_message", "id", null)[0]
                .get("billid"));

        // With the technical bill invalidated, a TECHNICAL send adds no messages.
        save(fill(bills(project)[1], "billstatus", "XX"));
        service.sendMessage(project, "TECHNICAL");
        assertEquals(2, messages().size());
    }

    @Test
    void sendMessageOfTechnicalAndMergedOpeningsPicksTheirCodes() {
        save(fill(project, "bidopentype", "BUSSINESSTECH"));
        service.createByLastStep(project, BidStepEnum.BidPublish);
        service.sendMessage(project, "TECHNICAL");
        // TECHNICAL uses scene createbidteopen and reaches 502. No channel was saved, so the
        // notify type is null.
        assertEquals(List.of("502 createbidteopen bid_bidopen null"), messages());

        // Clearing removes the project as well, so it is saved again below for sendMessage to
        // find.
        MemoryStore.clear();
        DynamicObject merged = save(fill(BusinessDataServiceHelper.newDynamicObject("bid_bidopen"), "bidproject",
                project, "opentype", "MULTI", "billstatus", "D"));
        save(project);
        // A MULTI send uses scene createbidunopen and reaches 501.
        service.sendMessage(project, "MULTI");
        assertEquals(List.of("501 createbidunopen bid_bidopen null"), messages());
        assertTrue(merged.getPkValue() != null);
    }

    // a re-tender publish's new suppliers

    @Test
    void updateBidOpenByReTenderAddsOnlyTheMissingSuppliers() {
        DynamicObject bill = openBill();
        DynamicObject reTender = fill(BusinessDataServiceHelper.newDynamicObject("bid_bidpublish"), "bidproject",
                project, "billstatus", "C", "sourcepublish", publish);
        DynamicObjectCollection rows = row(reTender.getDynamicObjectCollection("bidsection"), "sectionname", "S1")
                .getDynamicObjectCollection("supplierentry");
        // Alpha is already on the bill and must not be added twice.
        row(rows, "supplier", ref("bd_supplier", 301, "Alpha"));
        row(rows, "supplier", ref("bd_supplier", 304, "Delta"), "suppliercontact", "Dan", "contactphone", "444");
        save(reTender);

        // Takes the bill id, the re-tender publish id and the project id.
        service.updateBidOpenByReTender((Long) bill.getPkValue(), (Long) reTender.getPkValue(),
                (Long) project.getPkValue());

        DynamicObject saved = service.getBidOpenById((Long) bill.getPkValue());
        DynamicObject s1 = section(saved, "S1");
        assertEquals(4, s1.getDynamicObjectCollection("supplierentry").size());
        DynamicObject delta = supplierRow(s1, 304);
        // Delta is appended as row 4, not tendered, with deposit type NOTPAY and the contact from
        // the publish.
        assertEquals("4 false NOTPAY Dan", delta.getString("seq") + " " + delta.getBoolean("supplier_istender") + " "
                + delta.getString("supplier_deposittype") + " " + delta.getString("suppliercontact"));
        // Delta gets detail rows for both S1 items.
        assertEquals(List.of("S1 item 1", "S1 item 2"), details(s1, 304).stream()
                .map(d -> d.getString("purentrycontent")).collect(Collectors.toList()));
        // S2 is not in the re-tender publish and keeps its three rows.
        assertEquals(3, section(saved, "S2").getDynamicObjectCollection("supplierentry").size());
    }

    // supplier files of a previous round or of a business talk

    private static List<String> panel(String form, Object pk) {
        // Lists the attachment names sorted on panel attachmentpanelap for a form and bill key.
        return Stream.of(BusinessDataServiceHelper.load("bos_attachment", "id", new QFilter[] {
                new QFilter("fbilltype", "=", form), new QFilter("finterid", "=", pk),
                new QFilter("fattachmentpanel", "=", "attachmentpanelap")}))
                .map(a -> a.getString("fattachmentname")).sorted().collect(Collectors.toList());
    }

    /**
     * The first techFile record of a section. With none, indexing [0] throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Object currentFile(Object sectionId) {
        return BusinessDataServiceHelper.load("bid_supplier_file", "id", new QFilter[] {
                new QFilter("sectionid", "=", sectionId), new QFilter("type", "=", "techFile")})[0].getPkValue();
    }

    @Test
    void copyFileAtoBCopiesThePreviousRoundsFilesIntoANewFileRecord() {
        DynamicObject old = invalidatedRound();
        DynamicObject oldS1 = section(old, "S1");
        DynamicObject oldFile = supplierFile(oldS1.getPkValue(), 301, "techFile");
        attachment("bid_supplier_file", oldFile.getPkValue(), "attachmentpanelap", "plan.pdf");
        DynamicObject s1 = section(openBill(), "S1");
        DynamicObject alpha = ref("bd_supplier", 301, "Alpha");

        // Copies Alpha's techFile from the old section to the new one, both passed as the same
        // supplier.
        service.copyFileAtoB(alpha, alpha, oldS1, s1, "techFile", "bid");

        // The new section gets its own file record holding a copy of plan.pdf.
        assertEquals(List.of("plan.pdf"), panel("bid_supplier_file", currentFile(s1.getPkValue())));
        // The old record keeps its attachment.
        assertEquals(List.of("plan.pdf"), panel("bid_supplier_file", oldFile.getPkValue()));
    }

    @Test
    void copyFileAtoBOfBusReplacesTheFilesAndRollsBackOnFailure() {
        DynamicObject s1 = section(openBill(), "S1");
        DynamicObject alpha = ref("bd_supplier", 301, "Alpha");
        DynamicObject current = supplierFile(s1.getPkValue(), 301, "techFile");
        attachment("bid_supplier_file", current.getPkValue(), "attachmentpanelap", "old.pdf");
        // Only this row's id 881 is set; it matches the sectionid of the talk's file record.
        DynamicObject talkRow = fill(BusinessDataServiceHelper.newDynamicObject("bid_bustalk"), "id", 881L);
        DynamicObject talkFile = save(fill(BusinessDataServiceHelper.newDynamicObject("bid_bustalk_file"),
                "supplierid", 301L, "sectionid", 881L, "type", "techFile"));
        attachment("bid_bustalk_file", talkFile.getPkValue(), "attachmentpanelap", "talk.pdf");

        // Expected to replace old.pdf on the current record with talk.pdf.
        service.copyFileAtoBOfBus(alpha, alpha, talkRow, s1, "techFile", "bid");
        assertEquals(List.of("talk.pdf"), panel("bid_supplier_file", current.getPkValue()));

        BidOpenServiceImpl failing = new BidOpenServiceImpl() {
            @Override
            protected DynamicObject getFileRecordBus(Object supplierId, Object sectionId, String type,
                    String selectFields, String appId) {
                // Any field read on the returned record throws, so the copy fails partway through.
                return new DynamicObject(null) {
                    @Override
                    public Object get(String name) {
                        throw new IllegalStateException("file server unreachable");
                    }
                };
            }
        };
        assertThrows(IllegalStateException.class,
                () -> failing.copyFileAtoBOfBus(alpha, alpha, talkRow, s1, "techFile", "bid"));
        // After the failure the current record still holds talk.pdf alone, so partial changes are
        // rolled back.
        assertEquals(List.of("talk.pdf"), panel("bid_supplier_file", current.getPkValue()));
    }
}
