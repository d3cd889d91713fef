/*
 * Drives the test form end to end: each test resets the fixtures, opens the form through
 * TestFormExample, fills model fields and entry grids, invokes one operation key, then checks what
 * the view showed and which rows the stores hold. The view and model are rebuilt in setUp and
 * shared within a test. Field values set before one invokeOperation therefore still hold for the
 * next, and update relies on this to chain interface steps on one saving row. The private helpers
 * either fill the form or seed and read stored rows directly, without going through the form.
 */
package kd.occ.ocric.business.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import example.TestFormExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.AbstractFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocdbd.common.constants.ricaccount.OcdbdRICAccountTypeConst;
import kd.occ.ocric.Fixtures;
import kd.occ.ocric.business.point.PointRightsServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The test form's buttons and queries through its two plug-ins, as the form host runs them.
 */
class TestRICFormTest {

    private static final long MAIN = OcdbdRICAccountTypeConst.MAIN_ACCOUNT_TYPE_ID;

    private static final long POINT = OcdbdRICAccountTypeConst.POINT_ACCOUNT_TYPE_ID;

    private AbstractFormView view;

    private AbstractFormDataModel model;

    @BeforeEach
    void setUp() {
        // The reset runs before the form opens so every test starts from empty stores, and the row
        // counts asserted below begin at zero.
        Fixtures.reset();
        view = TestFormExample.openForm();
        model = view.getModel();
    }

    @Test
    void testcreateaccountGivesListedMembersMainAndPointAccounts() {
        DynamicObject alice = TestFormExample.save("ocdbd_member", "number", "M1", "name", "Alice");
        DynamicObject bob = TestFormExample.save("ocdbd_member", "number", "M2", "name", "Bob");
        TestFormExample.select(model, "bap_memberlist", "memberid", alice);
        TestFormExample.select(model, "bap_memberlist", "memberid", bob);

        view.invokeOperation("testcreateaccount");

        // Two listed members each get a main and a point account, which is why the tip reports a
        // count of four.
        assertEquals(List.of("[tip] 成功创建4个账户"), view.getShown());
        for (DynamicObject member : new DynamicObject[]{alice, bob}) {
            // The type ids are sorted so the saving order does not matter; the expected list then
            // relies on MAIN being the smaller of the two ids.
            List<Long> types = QueryServiceHelper.query("ocdbd_ricaccount", "typeid",
                    new QFilter("memberid", "=", member.getPkValue()).toArray())
                    .stream().map(account -> account.getLong("typeid")).sorted().collect(Collectors.toList());
            assertEquals(List.of(MAIN, POINT), types);
        }
    }

    @Test
    void testupdatepointsavingRunsInterfacesAToEInBothParamModes() {
        DynamicObject member = Fixtures.member();
        DynamicObject type = Fixtures.pointType();
        Date time = DateUtil.getDateTimeFormat(Fixtures.TRANSACTION_TIME);
        DynamicObject points = fillUpdate(member, type, 100, time);

        // The steps chain on one saving row: A-D on SO-1 gives 100/0; after the entry drops to 30,
        // B-A on SO-2 gives 70/30, A-B on SO-2 returns to 100/0, B-A on SO-3 gives 70/30 again,
        // A-C on SO-3 gives 70/0, and B-E on SO-4 gives 40/0.
        update("A", "D", "SO-1", member, type, 100, 0);
        // Changing the returned entry row is enough, because the form keeps the row, so every
        // later step moves 30 points without a new fillUpdate.
        points.set("upsp_pointqty", 30);
        update("B", "A", "SO-2", member, type, 70, 30);
        update("A", "B", "SO-2", member, type, 100, 0);
        update("B", "A", "SO-3", member, type, 70, 30);
        update("A", "C", "SO-3", member, type, 70, 0);
        update("B", "E", "SO-4", member, type, 40, 0);

        // mode A sends the time as text and mode B as a Date: every detail has the form's time
        DynamicObject[] details = Fixtures.rows("ocric_pointdetail", "srcbillno,transactiontime", member, type);
        assertEquals(Set.of("SO-1", "SO-2", "SO-3", "SO-4"),
                Arrays.stream(details).map(detail -> detail.getString("srcbillno")).collect(Collectors.toSet()));
        for (DynamicObject detail : details) {
            // The source bill number is passed as the assertion message, so a failure names the
            // step whose time differs.
            assertEquals(time, detail.getDate("transactiontime"), detail.getString("srcbillno"));
        }
    }

    @Test
    void testupdatepointsavingShowsTheModuleErrorAsTip() {
        DynamicObject member = Fixtures.member();
        DynamicObject type = Fixtures.pointType();
        fillUpdate(member, type, 100, new Date());
        model.setValue("upsp_bizinterface", "D");
        // A source number of one space is sent. The test expects the module's empty-source-number
        // message as a tip, and no saving row written for the member and type.
        model.setValue("upsp_srcno", " ");

        view.invokeOperation("testupdatepointsaving");

        assertEquals(List.of("[tip] 来源单据编号不能为空"), view.getShown());
        assertEquals(0, Fixtures.rows("ocric_pointsaving", "qty", member, type).length);
    }

    @Test
    void testquerypointFillsGridWithStoredBalancesInResultModeA() {
        DynamicObject member = Fixtures.member();
        DynamicObject held = Fixtures.pointType();
        // This second type has no stored saving row, yet the grid must still get a row for it,
        // with both quantities zero.
        DynamicObject none = Fixtures.pointType();
        saving(member, held, 70, 30);
        model.setValue("qpsp_member", member);
        TestFormExample.select(model, "qpsp_pointtype", "fbasedataid", held);
        TestFormExample.select(model, "qpsp_pointtype", "fbasedataid", none);

        view.invokeOperation("testquerypoint");

        // The first shown message must be the raw reply JSON with code 0, and the last must be the
        // grid refresh.
        assertTrue(view.getShown().get(0).startsWith("[tip] 接口返回结果：{")
                && view.getShown().get(0).contains("\"code\":\"0\""), view.getShown().get(0));
        assertTrue(view.getShown().get(view.getShown().size() - 1).startsWith("[grid qpsp_entry]"));
        assertEquals(Set.of(
                List.of(held.getPkValue(), "point", 70, 30),
                List.of(none.getPkValue(), "point", 0, 0)), grid("qpsp_entry",
                row -> List.of(row.get("qpsr_pointtypeid"), row.get("qpsr_pointtypename"),
                        row.get("qpsr_availableqty"), row.get("qpsr_freezeqty"))));
    }

    @Test
    void testquerypointdetailFillsGridWithStoredDetailsInResultModeB() {
        DynamicObject member = Fixtures.member();
        DynamicObject type = Fixtures.pointType();
        PointRightsServiceHelper.increaseAvailablePoint(Fixtures.change(member, "SO-1", type, 100));
        PointRightsServiceHelper.freezePoint(Fixtures.change(member, "SO-2", type, 30));
        // Only status 1 details are kept, keyed by source bill number, so the expected rows can
        // name the generated bill numbers; Collectors.toMap throws if two such details share a
        // source number.
        Map<String, String> billNos = Arrays.stream(Fixtures.rows("ocric_pointdetail", "billno,srcbillno,status", member, type))
                .filter(detail -> "1".equals(detail.getString("status")))
                .collect(Collectors.toMap(detail -> detail.getString("srcbillno"), detail -> detail.getString("billno")));
        model.setValue("parammode", "B");
        model.setValue("resultmode", "B");
        model.setValue("qpdp_member", member);
        model.setValue("qpdp_pointstatus", "1");

        view.invokeOperation("testquerypointdetail");

        assertTrue(view.getShown().get(view.getShown().size() - 1).startsWith("[grid qpdr_entry]"));
        // The increase of 100 shows sign "+" and the freeze of 30 shows sign "-", both under
        // status 1 and the fixture transaction time.
        assertEquals(Set.of(
                List.of(billNos.get("SO-1"), type.getPkValue(), "1", "+", 100, Fixtures.TRANSACTION_TIME, "SO-1"),
                List.of(billNos.get("SO-2"), type.getPkValue(), "1", "-", 30, Fixtures.TRANSACTION_TIME, "SO-2")),
                grid("qpdr_entry", row -> List.of(row.get("qpdr_billno"), row.get("qpdr_pointtypeid"),
                        row.get("qpdr_pointstatus"), row.get("qpdr_changesign"), row.get("qpdr_pointqty"),
                        row.get("qpdr_transactiontime"), row.get("qpdr_srcbillno"))));

        // an error reply (begin after end) clears the grid and refreshes it, in both result modes
        model.setValue("qpdp_begindate", DateUtil.dayAdd(new Date(), 2));
        model.setValue("qpdp_enddate", new Date());
        // The begin-after-end dates stay set, so each run gets the error reply; the last shown
        // entry is the grid key with nothing after it, and the model collection is empty.
        for (String resultMode : List.of("A", "B")) {
            model.setValue("resultmode", resultMode);
            view.invokeOperation("testquerypointdetail");
            assertEquals("[grid qpdr_entry] ", view.getShown().get(view.getShown().size() - 1), resultMode);
            assertEquals(Set.of(), grid("qpdr_entry", row -> List.of()));
        }
    }

    @Test
    void testbatchquerypointFillsGridPerMemberAndShowsMemberWarnings() {
        DynamicObject member = Fixtures.member();
        // This member is saved with no accounts, which is what makes the batch query warn about
        // it.
        DynamicObject noAccount = TestFormExample.save("ocdbd_member", "number", "M2", "name", "no account");
        DynamicObject type = Fixtures.pointType();
        saving(member, type, 70, 30);
        model.setValue("parammode", "B");
        TestFormExample.select(model, "qbpsp_memberidlist", "fbasedataid", member);
        TestFormExample.select(model, "qbpsp_memberidlist", "fbasedataid", noAccount);
        TestFormExample.select(model, "qbpsp_pointtype", "fbasedataid", type);

        view.invokeOperation("testbatchquerypoint");

        // The warning is the second shown message. It must name only the member without an
        // account, while the grid still gives that member a zero row.
        String warning = view.getShown().get(1);
        assertTrue(warning.startsWith("[error] ") && warning.contains(noAccount.getPkValue() + ":")
                && warning.contains("会员主账户不存在") && !warning.contains(member.getPkValue() + ":"), warning);
        assertEquals(Set.of(
                List.of(member.getPkValue(), type.getPkValue(), "point", 70, 30),
                List.of(noAccount.getPkValue(), type.getPkValue(), "point", 0, 0)), grid("qbpsr_entry",
                row -> List.of(row.get("qbpsr_memberid"), row.get("qbpsr_pointtypeid"), row.get("qbpsr_pointtypename"),
                        row.get("qbpsr_availableqty"), row.get("qbpsr_freezeqty"))));
    }

    @Test
    void clearoverduepointGivesSubAccountsAndTheirPointRowsTheMember() {
        // The member is saved with only a name; the accounts below link it to the sub-account.
        DynamicObject member = TestFormExample.save("ocdbd_member", "name", "m");
        DynamicObject sub = subAccount();
        mainAccount(member, sub);
        // The sub-account and its three point rows start without a member; the operation must copy
        // the member from the main account that lists the sub-account in its entry.
        DynamicObject[] rows = pointRows(sub);

        view.invokeOperation("clearoverduepoint");

        assertEquals(List.of("[success] 成功。"), view.getShown());
        assertEquals(member.getPkValue(), memberOf(sub));
        for (DynamicObject row : rows) {
            assertEquals(member.getPkValue(), memberOf(row), row.getEntityName());
        }
    }

    @Test
    void clearoverduepointShowsTheRejectedStatementAndChangesNothing() {
        DynamicObject shared = subAccount();
        DynamicObject own = subAccount();
        mainAccount(TestFormExample.save("ocdbd_member", "name", "m1"), shared, own);
        // The shared sub-account sits under two members' main accounts, so the operation fails.
        // Even the sub-account owned only by m1 stays unchanged, which shows nothing is written
        // when the statement is rejected.
        mainAccount(TestFormExample.save("ocdbd_member", "name", "m2"), shared);
        DynamicObject[] rows = pointRows(own);

        view.invokeOperation("clearoverduepoint");

        assertEquals(1, view.getShown().size());
        assertTrue(view.getShown().get(0).startsWith("[error] 失败："), view.getShown().get(0));
        assertEquals(0L, memberOf(shared));
        assertEquals(0L, memberOf(own));
        for (DynamicObject row : rows) {
            assertEquals(0L, memberOf(row), row.getEntityName());
        }
    }

    @Test
    void otherKeyShowsTheOperationMessageAsTip() {
        view.invokeOperation("refresh");

        // TestRIC leaves no message for a key it does not know; the plug-in shows it as is
        assertEquals(List.of("[tip] null"), view.getShown());
    }

    /**
     * Fills the update part of the form for one point type; gives its point row.
     */
    private DynamicObject fillUpdate(DynamicObject member, DynamicObject type, int qty, Date time) {
        // Sets the member, a newly saved point business type, the root org and the time, then adds
        // one entry row and returns it so callers can change its quantity between operations.
        model.setValue("upsp_member", member);
        model.setValue("upsp_pointbiztype", TestFormExample.save("ocdbd_pointbiztype", "name", "biz"));
        model.setValue("upsp_orgid", OrgUnitServiceHelper.getRootOrgId());
        model.setValue("upsp_transactiontime", time);
        DynamicObject points = model.getDataEntity().getDynamicObjectCollection("upsp_pointentry").addNew();
        points.set("upsp_pointtype", type);
        points.set("upsp_pointqty", qty);
        return points;
    }

    private void update(String paramMode, String bizInterface, String srcNo, DynamicObject member, DynamicObject type,
                        int qty, int frozenQty) {
        model.setValue("parammode", paramMode);
        model.setValue("upsp_bizinterface", bizInterface);
        model.setValue("upsp_srcno", srcNo);
        view.invokeOperation("testupdatepointsaving");
        // A label such as "BA SO-2" is used as the assertion message, so a failure names the
        // interface step.
        String step = paramMode + bizInterface + " " + srcNo;
        assertEquals("[tip] 成功", view.getShown().get(view.getShown().size() - 1), step);
        // Each step must leave exactly one saving row for the member and type, holding the
        // expected available and frozen quantities.
        DynamicObject[] savings = Fixtures.rows("ocric_pointsaving", "qty,frozenqty", member, type);
        assertEquals(1, savings.length, step);
        assertEquals(List.of(qty, frozenQty), List.of(savings[0].getInt("qty"), savings[0].getInt("frozenqty")), step);
    }

    private Set<List<Object>> grid(String key, Function<DynamicObject, List<Object>> columns) {
        // Collecting into a set ignores row order but also merges identical rows, so duplicates in
        // the grid would go unnoticed.
        return ((DynamicObjectCollection) model.getValue(key)).stream().map(columns).collect(Collectors.toSet());
    }

    /**
     * Seeds a balance row directly in the store, bypassing the service, so the query tests start
     * from known quantities.
     */
    private static void saving(DynamicObject member, DynamicObject type, int qty, int frozenQty) {
        TestFormExample.save("ocric_pointsaving", "memberid", member.getPkValue(), "pointtypeid", type.getPkValue(),
                "qty", qty, "frozenqty", frozenQty);
    }

    private static DynamicObject subAccount() {
        return TestFormExample.save("ocdbd_ricaccount", "typeid", POINT);
    }

    private static void mainAccount(DynamicObject member, DynamicObject... subAccounts) {
        // The main account is built with newDynamicObject rather than TestFormExample.save,
        // because its entry rows must be added before the save.
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject("ocdbd_ricaccount");
        main.set("memberid", member.getPkValue());
        main.set("typeid", MAIN);
        for (DynamicObject subAccount : subAccounts) {
            main.getDynamicObjectCollection("entry").addNew().set("subaccountid", subAccount.getPkValue());
        }
        SaveServiceHelper.save(new DynamicObject[]{main});
    }

    /**
     * A point balance, batch and detail on a sub-account, without a member.
     */
    private static DynamicObject[] pointRows(DynamicObject subAccount) {
        // Each row carries only pointaccountid, so its memberid starts unset and memberOf reads 0
        // until the operation fills it.
        return Arrays.stream(new String[]{"ocric_pointsaving", "ocric_avlpointbatch", "ocric_pointdetail"})
                .map(entity -> TestFormExample.save(entity, "pointaccountid", subAccount.getPkValue()))
                .toArray(DynamicObject[]::new);
    }

    private static long memberOf(DynamicObject row) {
        // The row is re-queried by id to read the stored member rather than the in-memory row
        // passed in; get(0) throws if the row is gone.
        return QueryServiceHelper.query(row.getEntityName(), "memberid",
                new QFilter("id", "=", row.getPkValue()).toArray()).get(0).getLong("memberid");
    }
}
