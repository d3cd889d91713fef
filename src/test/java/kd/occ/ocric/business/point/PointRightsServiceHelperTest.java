/*
 * Drives each point change of PointRightsServiceHelper against a freshly reset store and checks
 * the rows left behind: the balance row with available and frozen quantity, the available batches
 * with their expiry dates, and the detail rows with their batch entries. Details are reduced to
 * sorted strings of detail type, status, sign and quantity such as "C1-4", so one list states a
 * change's full ledger effect. Later tests cover batch order by expiry, shortfalls, freezing once
 * per source bill, expiry during a freeze, and the parameter and member checks, where refused
 * calls are shown to write nothing.
 */
package kd.occ.ocric.business.point;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.serviceresult.IResultEnum;
import kd.occ.ocdbd.common.constants.ricaccount.OcdbdRICAccountTypeConst;
import kd.occ.ocric.Fixtures;
import kd.occ.ocric.business.point.vo.UpdatePointVO;
import kd.occ.ocric.common.enums.PointRightsResultEnum;

/**
 * The point changes of {@link PointRightsServiceHelper}, and the rules they rest on.
 */
class PointRightsServiceHelperTest {

    /**
     * One day before test start; moving a batch or a batch entry to it makes that batch count as
     * expired.
     */
    private static final Date PAST = DateUtil.dayAdd(DateUtil.getNowDate(), -1);

    private DynamicObject member;

    private DynamicObject type;

    @BeforeEach
    void setUp() {
        // Must run before the fixtures are created, because it deletes the accounts that
        // Fixtures.member adds, and it sets 12 valid months.
        Fixtures.reset();
        member = Fixtures.member();
        type = Fixtures.pointType();
    }

    @Test
    void increaseAvailablePoint() {
        PointRightsServiceHelper.increaseAvailablePoint(Fixtures.change(member, "S1", type, 10));

        QFilter pointAccount = new QFilter("memberid", "=", member.getPkValue())
                .and("typeid", "=", OcdbdRICAccountTypeConst.POINT_ACCOUNT_TYPE_ID);
        // The balance row must point at the member's point account, not at the main account that
        // Fixtures.member also creates.
        long accountId = QueryServiceHelper.query("ocdbd_ricaccount", "id", pointAccount.toArray()).get(0).getLong("id");
        DynamicObject[] saving = saving();
        assertEquals(1, saving.length);
        assertEquals(List.of(10, 0, accountId), List.of(saving[0].getInt("qty"), saving[0].getInt("frozenqty"),
                saving[0].getLong("pointaccountid")));
        // The test expects exactly today's date plus 12 months, matching the 12 valid months that
        // reset stores for the root org.
        Calendar expiry = Calendar.getInstance();
        expiry.setTime(DateUtil.getNowDate());
        expiry.add(Calendar.MONTH, 12);
        DynamicObject[] batches = batches();
        assertEquals(List.of(10, expiry.getTime()), List.of(batches[0].getInt("qty"), batches[0].getDate("expirationdate")));
        // An increase writes one detail: type A, status 1, sign +, quantity 10.
        assertEquals(List.of("A1+10"), details());
    }

    @Test
    void decreaseAvailablePoint() {
        PointRightsServiceHelper.increaseAvailablePoint(Fixtures.change(member, "S1", type, 10));
        // A decrease lowers the batch in place from 10 to 6 and records B1-4, with one batch entry
        // naming that batch and the 4 used.
        PointRightsServiceHelper.decreaseAvailablePoint(Fixtures.change(member, "S2", type, 4));

        assertSaving(6, 0);
        assertEquals(List.of(6), batchQtys());
        assertEquals(List.of("A1+10", "B1-4"), details());
        assertEquals(List.of(batches()[0].getPkValue() + ":4"), used("B"));
    }

    @Test
    void freezePoint() {
        PointRightsServiceHelper.increaseAvailablePoint(Fixtures.change(member, "S1", type, 10));
        // The balance qty holds only the available amount, so freezing 4 of 10 gives qty 6 and
        // frozenqty 4. Two details are written: C1-4 leaving available and C2+4 entering frozen.
        PointRightsServiceHelper.freezePoint(Fixtures.change(member, "S2", type, 4));

        assertSaving(6, 4);
        assertEquals(List.of(6), batchQtys());
        assertEquals(List.of("A1+10", "C1-4", "C2+4"), details());
        assertEquals(List.of(batches()[0].getPkValue() + ":4"), used("C"));
    }

    @Test
    void unfreezePoint() {
        PointRightsServiceHelper.increaseAvailablePoint(Fixtures.change(member, "S1", type, 10));
        PointRightsServiceHelper.freezePoint(Fixtures.change(member, "S2", type, 4));
        // Unfreezing the same source bill reverses the freeze with D1+4 and D2-4, and the 4 return
        // to the batch, which reads 10 again.
        PointRightsServiceHelper.unfreezePoint(Fixtures.change(member, "S2", type, 4));

        assertSaving(10, 0);
        assertEquals(List.of(10), batchQtys());
        assertEquals(List.of("A1+10", "C1-4", "C2+4", "D1+4", "D2-4"), details());
    }

    @Test
    void decreaseFrozenPoint() {
        PointRightsServiceHelper.increaseAvailablePoint(Fixtures.change(member, "S1", type, 10));
        PointRightsServiceHelper.freezePoint(Fixtures.change(member, "S2", type, 4));
        // Consuming 3 of the frozen 4 touches only frozenqty and writes E2-3; the batch stays at 6
        // because the frozen points had already left it.
        PointRightsServiceHelper.decreaseFrozenPoint(Fixtures.change(member, "S2", type, 3));

        assertSaving(6, 1);
        assertEquals(List.of(6), batchQtys());
        assertEquals(List.of("A1+10", "C1-4", "C2+4", "E2-3"), details());
    }

    @Test
    void increaseTwiceForTheSameTypeMerges() {
        PointRightsServiceHelper.increaseAvailablePoint(Fixtures.change(member, "S1", type, 10));
        // The two increases merge into one batch of 15, yet each keeps its own detail.
        PointRightsServiceHelper.increaseAvailablePoint(Fixtures.change(member, "S2", type, 5));

        assertSaving(15, 0);
        assertEquals(List.of(15), batchQtys());
        assertEquals(List.of("A1+10", "A1+5"), details());
    }

    @Test
    void decreaseAndFreezeDrawOnTheEarliestExpiringBatchFirst() {
        PointRightsServiceHelper.increaseAvailablePoint(Fixtures.change(member, "S1", type, 10));
        // With 6 valid months S2's batch expires before S1's, so after sorting batches[0] is S2's
        // batch and batches[1] is S1's.
        validMonths(6);
        PointRightsServiceHelper.increaseAvailablePoint(Fixtures.change(member, "S2", type, 10));
        DynamicObject[] batches = batches();
        Object early = batches[0].getPkValue();
        Object late = batches[1].getPkValue();

        PointRightsServiceHelper.decreaseAvailablePoint(Fixtures.change(member, "S3", type, 3));
        // Decreasing 3 takes all of it from the early batch (10 to 7); the freeze of 9 then takes
        // that batch's remaining 7 and 2 from the late one, leaving 0 and 8, with 8 available and
        // 9 frozen in the balance.
        PointRightsServiceHelper.freezePoint(Fixtures.change(member, "S4", type, 9));

        assertEquals(List.of(early + ":3"), used("B"));
        assertEquals(List.of(early + ":7", late + ":2"), used("C"));
        // Each freeze entry records its batch's expiry date as batchdate, in the same
        // early-then-late order.
        assertEquals(List.of(batches[0].getDate("expirationdate"), batches[1].getDate("expirationdate")),
                entries("C").stream().map(entry -> entry.getDate("batchdate")).collect(Collectors.toList()));
        assertEquals(List.of(0, 8), batchQtys());
        assertSaving(8, 9);
    }

    @Test
    void shortBalanceIsRefused() {
        PointRightsServiceHelper.increaseAvailablePoint(Fixtures.change(member, "S1", type, 5));

        // Refusals: 6 asked of 5 available, 6 frozen of 5, 1 consumed from a freeze that does not
        // exist, and 1 of a type with no balance, all as ERROR_POINT_LACK.
        assertCode(PointRightsResultEnum.ERROR_POINT_LACK,
                () -> PointRightsServiceHelper.decreaseAvailablePoint(Fixtures.change(member, "S2", type, 6)));
        assertCode(PointRightsResultEnum.ERROR_POINT_LACK,
                () -> PointRightsServiceHelper.freezePoint(Fixtures.change(member, "S3", type, 6)));
        assertCode(PointRightsResultEnum.ERROR_POINT_LACK,
                () -> PointRightsServiceHelper.decreaseFrozenPoint(Fixtures.change(member, "S4", type, 1)));
        assertCode(PointRightsResultEnum.ERROR_POINT_LACK,
                () -> PointRightsServiceHelper.decreaseAvailablePoint(Fixtures.change(member, "S5", Fixtures.pointType(), 1)));
        // No refusal changed the balance or wrote a detail.
        assertSaving(5, 0);
        assertEquals(List.of("A1+5"), details());
    }

    @Test
    void missingOrShortBatchesAreRefused() {
        PointRightsServiceHelper.increaseAvailablePoint(Fixtures.change(member, "S1", type, 5));
        validMonths(6);
        PointRightsServiceHelper.increaseAvailablePoint(Fixtures.change(member, "S2", type, 5));
        DynamicObject[] batches = batches();

        // The balance is still 10, but only S1's batch of 5 is unexpired, so asking for 8 fails on
        // batch quantity rather than on balance.
        expire(batches[0]);
        assertCode(PointRightsResultEnum.ERROR_POINTBATCH,
                () -> PointRightsServiceHelper.decreaseAvailablePoint(Fixtures.change(member, "S3", type, 8)));
        // With both batches expired, even 1 finds no batch.
        expire(batches[1]);
        assertCode(PointRightsResultEnum.ERROR_POINTBATCH_EXIST,
                () -> PointRightsServiceHelper.freezePoint(Fixtures.change(member, "S4", type, 1)));
        // Expiring batches here changes only their dates: the balance and batch quantities stay as
        // they were.
        assertSaving(10, 0);
        assertEquals(List.of(5, 5), batchQtys());
    }

    @Test
    void freezeAndUnfreezeOncePerSourceBill() {
        PointRightsServiceHelper.increaseAvailablePoint(Fixtures.change(member, "S1", type, 10));
        PointRightsServiceHelper.freezePoint(Fixtures.change(member, "S2", type, 4));

        // A second freeze for S2 is refused even though 6 are still available.
        assertCode(PointRightsResultEnum.ERROR_REPEAT_FREEZE,
                () -> PointRightsServiceHelper.freezePoint(Fixtures.change(member, "S2", type, 4)));
        // A source bill that was never frozen cannot be unfrozen, and after S2's unfreeze a second
        // one is refused too.
        assertCode(PointRightsResultEnum.ERROR_NOT_FOUND_FREEZEDETAIL,
                () -> PointRightsServiceHelper.unfreezePoint(Fixtures.change(member, "S3", type, 4)));
        PointRightsServiceHelper.unfreezePoint(Fixtures.change(member, "S2", type, 4));
        assertCode(PointRightsResultEnum.ERROR_REPEAT_UNFREEZE,
                () -> PointRightsServiceHelper.unfreezePoint(Fixtures.change(member, "S2", type, 4)));
        assertSaving(10, 0);
        assertEquals(List.of(10), batchQtys());
    }

    @Test
    void unfreezeOfAnExpiredBatchGivesAnExpiryDetail() {
        PointRightsServiceHelper.increaseAvailablePoint(Fixtures.change(member, "S1", type, 10));
        validMonths(6);
        PointRightsServiceHelper.increaseAvailablePoint(Fixtures.change(member, "S2", type, 10));
        // Freezing 15 takes all 10 of the early batch and 5 of the late one; the first batch entry
        // therefore belongs to the early batch.
        PointRightsServiceHelper.freezePoint(Fixtures.change(member, "S3", type, 15));
        // the earlier batch (10 used) expires while frozen
        DynamicObject freeze = BusinessDataServiceHelper.load("ocric_pointdetail", "pointbatchdetail.batchdate",
                detailFilter("C").and("status", "=", "1").toArray())[0];
        // The entry's batchdate and the early batch's own expiry are both moved to yesterday, so
        // the two agree that the 10 drawn from it are expired.
        freeze.getDynamicObjectCollection("pointbatchdetail").get(0).set("batchdate", PAST);
        SaveServiceHelper.save(new DynamicObject[]{freeze});
        expire(batches()[0]);

        // Only the unexpired 5 go back to available (D1+5), while both D2-10 and D2-5 leave
        // frozen.
        PointRightsServiceHelper.unfreezePoint(Fixtures.change(member, "S3", type, 15));

        assertEquals(List.of("A1+10", "A1+10", "C1-15", "C2+15", "D1+5", "D2-10", "D2-5"), details());
        QFilter expiry = detailFilter("D").and("pointbiztypeid", "=", 1102856500642312192L);
        // The 10 written off carry the business type id the test filters on, which sets them apart
        // from the ordinary unfreeze detail.
        assertEquals(10, QueryServiceHelper.query("ocric_pointdetail", "qty", expiry.toArray()).get(0).getInt("qty"));
        // The early batch stays at 0, and the late one goes from 5 back to 10.
        assertEquals(List.of(0, 10), batchQtys());
        // the expired 10 leave frozenqty too
        assertSaving(10, 0);
    }

    @Test
    void parameterChecksAreRefused() {
        UpdatePointVO noMember = Fixtures.change(member, "S1", type, 1);
        noMember.setMemberId(0);
        // With no type-quantity pairs the point map is empty.
        UpdatePointVO noPoints = Fixtures.change(member, "S1");
        UpdatePointVO zeroQty = Fixtures.change(member, "S1", type, 0);
        UpdatePointVO noBizType = Fixtures.change(member, "S1", type, 1);
        noBizType.setPointBizTypeId(0);
        UpdatePointVO noOrg = Fixtures.change(member, "S1", type, 1);
        noOrg.setOrgId(0);
        DynamicObject disabledType = Fixtures.pointType();
        // Created enabled by the fixture, then saved with enable "0".
        disabledType.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{disabledType});

        assertCode(PointRightsResultEnum.ERROR_MEMBERID_REQUIRED, () -> PointRightsServiceHelper.increaseAvailablePoint(noMember));
        assertCode(PointRightsResultEnum.ERROR_POINT_REQUIRED, () -> PointRightsServiceHelper.freezePoint(noPoints));
        assertCode(PointRightsResultEnum.ERROR_POINTQTYLESSONE, () -> PointRightsServiceHelper.increaseAvailablePoint(zeroQty));
        assertCode(PointRightsResultEnum.ERROR_POINTBIZTYPID_REQUIRED, () -> PointRightsServiceHelper.unfreezePoint(noBizType));
        assertCode(PointRightsResultEnum.ERROR_ORGID_REQUIRED, () -> PointRightsServiceHelper.decreaseFrozenPoint(noOrg));
        // A blank source number of one space counts as missing.
        assertCode(PointRightsResultEnum.ERROR_SRCNO_REQUIRED,
                () -> PointRightsServiceHelper.decreaseAvailablePoint(Fixtures.change(member, " ", type, 1)));
        // One valid and one disabled type together still fail the whole change.
        assertCode(PointRightsResultEnum.ERROR_QUERYPOINTTYPE_ILLEGAL,
                () -> PointRightsServiceHelper.increaseAvailablePoint(Fixtures.change(member, "S1", type, 1, disabledType, 1)));
        // No failed check left any detail behind.
        assertEquals(List.of(), details());
    }

    @Test
    void memberAndAccountProblemsAreThrown() {
        for (Map.Entry<DynamicObject, IResultEnum> problem : Fixtures.problemMembers().entrySet()) {
            // Each problem member is checked against its own expected code.
            assertCode(problem.getValue(),
                    () -> PointRightsServiceHelper.increaseAvailablePoint(Fixtures.change(problem.getKey(), "S1", type, 1)));
        }
        // Counts the details of all members, not just the setUp member, because the problem
        // members are different members.
        assertEquals(0, QueryServiceHelper.query("ocric_pointdetail", "id", null).size());
    }

    private static void assertCode(IResultEnum expected, Executable call) {
        KDBizException e = assertThrows(KDBizException.class, call);
        assertEquals(expected.getCode(), e.getErrorCode().getCode());
    }

    private void assertSaving(int qty, int frozenQty) {
        DynamicObject[] saving = saving();
        assertEquals(1, saving.length);
        // Exactly one balance row per member and type is expected.
        assertEquals(List.of(qty, frozenQty), List.of(saving[0].getInt("qty"), saving[0].getInt("frozenqty")));
    }

    private DynamicObject[] saving() {
        return Fixtures.rows("ocric_pointsaving", "qty,frozenqty,pointaccountid", member, type);
    }

    /**
     * The member's batches of the type, earliest expiry first.
     */
    private DynamicObject[] batches() {
        DynamicObject[] batches = Fixtures.rows("ocric_avlpointbatch", "id,qty,expirationdate", member, type);
        // Sorting by expiry gives stable indexes, so [0] is always the batch that expires first.
        Arrays.sort(batches, Comparator.comparing(batch -> batch.getDate("expirationdate")));
        return batches;
    }

    private List<Integer> batchQtys() {
        return Arrays.stream(batches()).map(batch -> batch.getInt("qty")).collect(Collectors.toList());
    }

    /**
     * The member's details of the type as detail type, status, sign and quantity, sorted.
     */
    private List<String> details() {
        // Sorting makes the list independent of write order, such as "A1+10", "C1-4", "C2+4".
        return Arrays.stream(Fixtures.rows("ocric_pointdetail", "detailtype,status,changesign,qty", member, type))
                .map(d -> d.getString("detailtype") + d.getString("status") + d.getString("changesign") + d.getInt("qty"))
                .sorted().collect(Collectors.toList());
    }

    private QFilter detailFilter(String detailType) {
        return new QFilter("memberid", "=", member.getPkValue()).and("detailtype", "=", detailType);
    }

    /**
     * The batch entries of the available-minus detail of a detail type, in stored order.
     */
    private List<DynamicObject> entries(String detailType) {
        // Status 1 with sign - is the row that took points out of available batches, so it is the
        // one that holds the batch entries.
        QFilter filter = detailFilter(detailType).and("status", "=", "1").and("changesign", "=", "-");
        DynamicObject[] details = BusinessDataServiceHelper.load("ocric_pointdetail",
                "pointbatchdetail.pointbatchid,pointbatchdetail.usedqty,pointbatchdetail.batchdate", filter.toArray());
        // Each test yields exactly one such detail per detail type.
        assertEquals(1, details.length);
        return new ArrayList<>(details[0].getDynamicObjectCollection("pointbatchdetail"));
    }

    private List<String> used(String detailType) {
        // Entries are rendered as batch id and used quantity, for example the early batch with 7
        // then the late one with 2.
        return entries(detailType).stream().map(entry -> entry.getLong("pointbatchid") + ":" + entry.getInt("usedqty"))
                .collect(Collectors.toList());
    }

    private static void validMonths(int months) {
        // Edits the single expiry parameter that reset created, so only later increases use the
        // new months.
        DynamicObject param = BusinessDataServiceHelper.load("ocdbd_pointexpiryparam", "validmonths", null)[0];
        param.set("validmonths", months);
        SaveServiceHelper.save(new DynamicObject[]{param});
    }

    private static void expire(DynamicObject batch) {
        // Reloads the batch before moving its expiry to yesterday, leaving its quantity untouched.
        DynamicObject loaded = BusinessDataServiceHelper.load("ocric_avlpointbatch", "expirationdate",
                new QFilter("id", "=", batch.getPkValue()).toArray())[0];
        loaded.set("expirationdate", PAST);
        SaveServiceHelper.save(new DynamicObject[]{loaded});
    }
}
