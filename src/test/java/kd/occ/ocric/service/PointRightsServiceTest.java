/*
 * Calls the ocric PointRightsService through DispatchServiceHelper with a single argument, and
 * checks the code, message and data fields of the JSON reply. The argument is either the form's
 * PointRightsTestParam converted to JSON or a hand-built JSONObject. Each test resets the fixtures
 * and creates one member and one point type in setUp before any call.
 */
package kd.occ.ocric.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.serviceresult.CommonResultEnum;
import kd.occ.ocdbd.common.constants.ricaccount.OcdbdRICAccountTypeConst;
import kd.occ.ocric.Fixtures;
import kd.occ.ocric.business.point.vo.UpdatePointVO;
import kd.occ.ocric.business.test.PointRightsTestParam;
import kd.occ.ocric.common.enums.PointRightsResultEnum;

/**
 * The module's service, dispatched with the one JSON param that the test form sends.
 */
class PointRightsServiceTest {

    private DynamicObject member;

    private DynamicObject type;

    @BeforeEach
    void setUp() {
        Fixtures.reset();
        member = Fixtures.member();
        type = Fixtures.pointType();
    }

    @Test
    void serviceAnswersCodeMessageAndData() {
        JSONObject increase = call("increaseAvailablePoint", JSONObject.toJSON(param(Fixtures.change(member, "S1", type, 10))));
        JSONObject query = new JSONObject();
        query.put("memberId", member.getPkValue());
        query.put("pointTypeIdList", List.of(type.getPkValue()));
        JSONObject saving = call("queryPointSavingByMemberId", query);
        // Increasing by 10 and then decreasing by 11 leaves a shortfall of one, so this call gets
        // the point-lack code and message. The saving query made in between reads 10 available and
        // 0 frozen.
        JSONObject lack = call("decreaseAvailablePoint", JSONObject.toJSON(param(Fixtures.change(member, "S2", type, 11))));

        assertEquals(List.of(CommonResultEnum.SUCCESS.getCode(), CommonResultEnum.SUCCESS.getMessage()),
                List.of(increase.getString("code"), increase.getString("message")));
        // A successful change carries no data, only the success code and message.
        assertNull(increase.get("data"));
        assertEquals(CommonResultEnum.SUCCESS.getCode(), saving.getString("code"));
        JSONObject balance = saving.getJSONArray("data").getJSONObject(0);
        assertEquals(List.of(type.getPkValue(), 10, 0), List.of(balance.getLong("pointTypeId"),
                balance.getIntValue("availableQty"), balance.getIntValue("frozenQty")));
        assertEquals(List.of(PointRightsResultEnum.ERROR_POINT_LACK.getCode(), PointRightsResultEnum.ERROR_POINT_LACK.getMessage()),
                List.of(lack.getString("code"), lack.getString("message")));
    }

    @Test
    void paramModesAAndBReachTheDetailAtTheSameTime() {
        call("increaseAvailablePoint", JSONObject.toJSON(param(Fixtures.change(member, "S1", type, 1))));
        JSONObject modeB = (JSONObject) JSONObject.toJSON(param(Fixtures.change(member, "S2", type, 2)));
        // Mode B replaces the bean's transactionTime with a Date parsed from the same text, so
        // both stored details must report identical time text.
        modeB.put("transactionTime", DateUtil.getDateTimeFormat(Fixtures.TRANSACTION_TIME));
        call("increaseAvailablePoint", modeB);
        JSONObject query = new JSONObject();
        query.put("memberId", member.getPkValue());
        // A page size of 10 exceeds the two details, so one page returns both.
        query.put("pageSize", 10);

        JSONArray details = call("queryPointDetailByMemberId", query).getJSONArray("data");

        assertEquals(2, details.size());
        for (int i = 0; i < details.size(); i++) {
            assertEquals(Fixtures.TRANSACTION_TIME, details.getJSONObject(i).getString("transactionTime"));
        }
    }

    @Test
    void balanceWarningsKeepTheHelpersCodeWithTheData() {
        DynamicObject disabled = Fixtures.memberWith("0", "B", OcdbdRICAccountTypeConst.MAIN_ACCOUNT_TYPE_ID, "1",
                OcdbdRICAccountTypeConst.POINT_ACCOUNT_TYPE_ID, "1");
        JSONObject query = new JSONObject();
        query.put("memberIdList", List.of(member.getPkValue(), disabled.getPkValue()));
        query.put("pointTypeIdList", List.of(type.getPkValue()));

        JSONObject reply = call("queryPointSavingByMemberIdList", query);

        // A warning turns the code into "-1" while data still holds both members. The message is a
        // JSON map from member id to warning text, and only the disabled member appears in it.
        assertEquals("-1", reply.getString("code"));
        assertEquals(Map.of(String.valueOf(disabled.getPkValue()), PointRightsResultEnum.WARN_DISABLED_MEMBER.getMessage()),
                JSONObject.parseObject(reply.getString("message")).getInnerMap());
        JSONObject data = reply.getJSONObject("data");
        // Data is keyed by the member id as a string, and the member with no saving row still gets
        // a row reading zero available.
        assertEquals(0, data.getJSONArray(String.valueOf(member.getPkValue())).getJSONObject(0).getIntValue("availableQty"));
        assertEquals(1, data.getJSONArray(String.valueOf(disabled.getPkValue())).size());
    }

    private static JSONObject call(String method, Object param) {
        // The cast requires the dispatched service to return a JSONObject; any other reply type
        // throws ClassCastException here.
        return (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocric", "PointRightsService", method,
                new Object[]{param});
    }

    /**
     * The form's bean for a point change (param mode A).
     */
    private static PointRightsTestParam param(UpdatePointVO change) {
        // Copies the six fields of the change into the form's bean, so the service receives what
        // the form sends in param mode A.
        PointRightsTestParam param = new PointRightsTestParam();
        param.setMemberId(change.getMemberId());
        param.setPointBizTypeId(change.getPointBizTypeId());
        param.setOrgId(change.getOrgId());
        param.setSrcNo(change.getSrcNo());
        param.setTransactionTime(change.getTransactionTime());
        param.setPointMap(change.getPointMap());
        return param;
    }
}
