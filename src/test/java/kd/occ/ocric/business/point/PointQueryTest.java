/*
 * Exercises the detail and balance queries against a store that is reset before each test, with
 * one member and one point type created fresh by setUp. Data is written through the point change
 * helpers, plus one direct balance row, then read back through PointDetailHelper.queryPointDetail
 * and the two PointSavingHelper queries. The private query builder always targets the setUp
 * member, and the qtys overloads reduce results to short comparable lists. Parameter failures are
 * checked as KDBizException codes, while member and account problems in the list query come back
 * as a code "-1" result with messages per member.
 */
package kd.occ.ocric.business.point;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import example.TestFormExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.occ.ocbase.common.util.serviceresult.CommonResultEnum;
import kd.occ.ocbase.common.util.serviceresult.IResultEnum;
import kd.occ.ocbase.common.util.serviceresult.MServiceResult;
import kd.occ.ocdbd.common.mempoint.PointDetailVO;
import kd.occ.ocdbd.common.mempoint.PointSavingVO;
import kd.occ.ocric.Fixtures;
import kd.occ.ocric.business.point.vo.QueryPointDetailVO;
import kd.occ.ocric.business.point.vo.QueryPointSavingVO;
import kd.occ.ocric.business.point.vo.UpdatePointVO;
import kd.occ.ocric.common.enums.PointRightsResultEnum;

/**
 * The detail query of {@link PointDetailHelper} and the balance queries of {@link PointSavingHelper}.
 */
class PointQueryTest {

    /**
     * Reassigned in setUp for each test, so nothing carries over between tests except the store,
     * which reset empties.
     */
    private DynamicObject member;

    private DynamicObject type;

    @BeforeEach
    void setUp() {
        // Must run before the fixtures are created, because it deletes the accounts that
        // Fixtures.member adds.
        Fixtures.reset();
        member = Fixtures.member();
        type = Fixtures.pointType();
    }

    @Test
    void queryPointDetail() {
        PointRightsServiceHelper.increaseAvailablePoint(Fixtures.change(member, "S1", type, 10));
        // A second member with the same type shows the query is limited to the queried member:
        // only the 10 of S1 comes back.
        PointRightsServiceHelper.increaseAvailablePoint(Fixtures.change(Fixtures.member(), "S2", type, 3));

        List<PointDetailVO> details = PointDetailHelper.queryPointDetail(query(null, null, null, null, 0, 10));

        assertEquals(1, details.size());
        PointDetailVO detail = details.get(0);
        // Status "1" and sign "+" are what an increase writes, and the transaction time comes back
        // as the same text the change sent.
        assertEquals(List.of(10, "1", "+", type.getPkValue(), "point", "S1", Fixtures.TRANSACTION_TIME),
                List.of(detail.getQty(), detail.getPointStatus(), detail.getChangeSign(), detail.getPointTypeId(),
                        detail.getPointTypeName(), detail.getSrcBillNo(), detail.getTransactionTime()));
    }

    @Test
    void queryPointSavingByMemberIdList() {
        DynamicObject other = Fixtures.member();
        PointRightsServiceHelper.increaseAvailablePoint(Fixtures.change(member, "S1", type, 10));
        // Freezing 4 of 10 leaves 6 available and 4 frozen.
        PointRightsServiceHelper.freezePoint(Fixtures.change(member, "S2", type, 4));

        MServiceResult<Object> result = PointSavingHelper.queryPointSavingByMemberIdList(
                List.of((Long) member.getPkValue(), (Long) other.getPkValue()), List.of((Long) type.getPkValue()));

        assertEquals(CommonResultEnum.SUCCESS.getCode(), result.getCode());
        Map<Long, List<PointSavingVO>> data = (Map<Long, List<PointSavingVO>>) result.getData();
        assertEquals(List.of(6, 4), qtys(data.get(member.getPkValue())));
        // The other member has no balance row, yet still gets a one-entry list of zeros for the
        // asked type.
        assertEquals(List.of(0, 0), qtys(data.get(other.getPkValue())));
    }

    @Test
    void queryPointSaving() {
        DynamicObject otherType = Fixtures.pointType();
        // Both types get a balance, but the type filter keeps only the first, so one entry with 10
        // available and 0 frozen comes back.
        PointRightsServiceHelper.increaseAvailablePoint(Fixtures.change(member, "S1", type, 10, otherType, 2));
        QueryPointSavingVO query = new QueryPointSavingVO();
        query.setMemberId((Long) member.getPkValue());
        query.setPointTypeIdList(List.of((Long) type.getPkValue()));

        MServiceResult<Object> result = PointSavingHelper.queryPointSaving(query);

        assertEquals(CommonResultEnum.SUCCESS.getCode(), result.getCode());
        List<PointSavingVO> data = (List<PointSavingVO>) result.getData();
        assertEquals(type.getPkValue(), data.get(0).getPointTypeId());
        assertEquals(List.of(10, 0), qtys(data));
    }

    @Test
    void detailQueryFiltersByDatesTypesStatusesAndPage() {
        DynamicObject otherType = Fixtures.pointType();
        change(Fixtures.change(member, "S1", type, 10), "2026-01-10 09:00:00", true);
        change(Fixtures.change(member, "S2", otherType, 20), "2026-01-20 23:59:59", true);
        // S3 is a freeze drawing on S1's batch, so it writes two details of 3 (one status "1", one
        // status "2"), which is why the type filter sees 3 twice.
        change(Fixtures.change(member, "S3", type, 3), "2026-01-21 00:00:00", false);

        // The end day is included up to its last second: S2 at 23:59:59 of the end day is in, S3
        // at midnight of the next day is out. Rows come back newest transaction first, 20 before
        // 10.
        assertEquals(List.of(20, 10), qtys(query("2026-01-10", "2026-01-20", null, null, 0, 10)));
        assertEquals(List.of(3, 3, 10), qtys(query(null, null, List.of((Long) type.getPkValue()), null, 0, 10)));
        // Status "2" matches only the frozen-side row of S3.
        assertEquals(List.of("2"), PointDetailHelper.queryPointDetail(query(null, null, null, List.of("2"), 0, 10)).stream()
                .map(PointDetailVO::getPointStatus).collect(Collectors.toList()));
        // The full newest-first list is 3, 3, 20, 10; pageIndex 1 with pageSize 2 skips the first
        // two rows, so page numbers count from 0.
        assertEquals(List.of(20, 10), qtys(query(null, null, null, null, 1, 2)));
    }

    @Test
    void queryParameterChecksAreRefused() {
        QueryPointDetailVO noMember = query(null, null, null, null, 0, 10);
        // 0 stands for a missing member, since the field is a primitive.
        noMember.setMemberId(0);

        assertCode(CommonResultEnum.ERROR_PARAM_EMPTY, () -> PointDetailHelper.queryPointDetail(null));
        assertCode(PointRightsResultEnum.ERROR_MEMBERID_REQUIRED, () -> PointDetailHelper.queryPointDetail(noMember));
        // Month 13 fails as a date, and the dashless text fails the yyyy-MM-dd form; both give the
        // same format code.
        assertCode(CommonResultEnum.ERROR_TIME_FORMAT,
                () -> PointDetailHelper.queryPointDetail(query("2026-13-01", null, null, null, 0, 10)));
        assertCode(CommonResultEnum.ERROR_TIME_FORMAT,
                () -> PointDetailHelper.queryPointDetail(query(null, "20260101", null, null, 0, 10)));
        // A begin day after the end day is refused rather than returning nothing.
        assertCode(CommonResultEnum.ERROR_DATE_RANGE,
                () -> PointDetailHelper.queryPointDetail(query("2026-01-21", "2026-01-20", null, null, 0, 10)));
        // An empty id list counts as missing, and a single 0 among valid ids makes the whole list
        // illegal.
        assertCode(PointRightsResultEnum.ERROR_MEMBERID_REQUIRED,
                () -> PointSavingHelper.queryPointSavingByMemberIdList(List.of(), null));
        assertCode(PointRightsResultEnum.ERROR_MEMBERID_ILLEGAL,
                () -> PointSavingHelper.queryPointSavingByMemberIdList(List.of((Long) member.getPkValue(), 0L), null));
        // A request with no member set is refused the same way.
        assertCode(PointRightsResultEnum.ERROR_MEMBERID_REQUIRED,
                () -> PointSavingHelper.queryPointSaving(new QueryPointSavingVO()));
    }

    @Test
    void memberAndAccountProblemsWarnPerMemberWhileBalancesComeBack() {
        Map<DynamicObject, IResultEnum> problems = Fixtures.problemMembers();
        List<Long> memberIds = new ArrayList<>(List.of((Long) member.getPkValue()));
        problems.keySet().forEach(problem -> memberIds.add((Long) problem.getPkValue()));
        // The first key is the disabled member, because problemMembers fills a LinkedHashMap in
        // insertion order.
        DynamicObject disabled = problems.keySet().iterator().next();
        // A balance row written directly, so the test can show that a warned member's balance of 7
        // available and 1 frozen is still returned.
        TestFormExample.save("ocric_pointsaving", "memberid", disabled.getPkValue(), "pointtypeid", type.getPkValue(),
                "qty", 7, "frozenqty", 1);

        MServiceResult<Object> result = PointSavingHelper.queryPointSavingByMemberIdList(memberIds,
                List.of((Long) type.getPkValue()));

        // Any warned member turns the whole result code to "-1" while data still holds every
        // member. The message is a JSON object from member id text to that member's warning, with
        // no entry for the healthy member.
        assertEquals("-1", result.getCode());
        JSONObject messages = JSONObject.parseObject(result.getMessage());
        assertEquals(problems.size(), messages.size());
        problems.forEach((problem, warning) ->
                assertEquals(warning.getMessage(), messages.getString(String.valueOf(problem.getPkValue()))));
        Map<Long, List<PointSavingVO>> data = (Map<Long, List<PointSavingVO>>) result.getData();
        assertEquals(memberIds.size(), data.size());
        assertEquals(List.of(7, 1), qtys(data.get(disabled.getPkValue())));
    }

    private QueryPointDetailVO query(String begin, String end, List<Long> types, List<String> statuses,
                                     int pageIndex, int pageSize) {
        QueryPointDetailVO query = new QueryPointDetailVO();
        query.setMemberId((Long) member.getPkValue());
        query.setBeginDate(begin);
        query.setEndDate(end);
        query.setPointTypeIdList(types);
        query.setPointStatusList(statuses);
        query.setPageIndex(pageIndex);
        query.setPageSize(pageSize);
        return query;
    }

    /**
     * Overrides the fixture's transaction time so the date filter sees distinct days; false means
     * a freeze, which needs an earlier increase of the same type to draw on.
     */
    private static void change(UpdatePointVO change, String time, boolean increase) {
        change.setTransactionTime(time);
        if (increase) {
            PointRightsServiceHelper.increaseAvailablePoint(change);
        } else {
            PointRightsServiceHelper.freezePoint(change);
        }
    }

    /**
     * Available and frozen quantity of a one-type balance list.
     */
    private static List<Integer> qtys(List<PointSavingVO> savings) {
        // Fails the test unless exactly one entry is present, which holds when a single point type
        // is asked for.
        assertEquals(1, savings.size());
        return List.of(savings.get(0).getAvailableQty(), savings.get(0).getFrozenQty());
    }

    private static List<Integer> qtys(QueryPointDetailVO query) {
        return PointDetailHelper.queryPointDetail(query).stream().map(PointDetailVO::getQty).collect(Collectors.toList());
    }

    /**
     * Only the code is compared, not the message.
     */
    private static void assertCode(IResultEnum expected, Executable call) {
        KDBizException e = assertThrows(KDBizException.class, call);
        assertEquals(expected.getCode(), e.getErrorCode().getCode());
    }
}
