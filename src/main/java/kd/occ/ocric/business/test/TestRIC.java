/*
 * Runs test operations from a form against the member account and point services. When an
 * operation begins its transaction, the plugin reads the first data entity's fields, and the
 * operation key picks the action. The account test gathers member ids from an entry and asks the
 * account service to add accounts for them. The point test gathers the member, business type,
 * organization, channel, source bill, amount, currency, comment and per-type quantities, shapes
 * them into one parameter according to the parameter mode, and sends it to one of five point
 * rights methods chosen by the interface field. It then shows the returned message on the
 * operation result.
 */
package kd.occ.ocric.business.test;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;

public class TestRIC extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Operation keys other than the two cases fall through the switch, leaving the operation's
        // message untouched.
        String key = e.getOperationKey();
        DynamicObject[] entities = e.getDataEntities();
        // Only the first selected entity is tested; any others are ignored.
        DynamicObject entity = entities[0];
        String paramMode = entity.getString("parammode");
        // Starts as an empty object; when no interface case below matches, it stays empty and the
        // message read from it is null.
        JSONObject result = new JSONObject();
        switch (key) {
            case "testcreateaccount":
                DynamicObjectCollection memberentry = entity.getDynamicObjectCollection("bap_memberlist");
                // Sized to the entry count; each row contributes its member id, duplicates
                // included.
                List<Long> bindMemberIdList = new ArrayList<>(memberentry.size());
                for (DynamicObject memberInfo: memberentry) {
                    bindMemberIdList.add(memberInfo.getLong("memberid_id"));
                }
                // Calls the account service in the ocdbd app with the id list as its single
                // argument and casts the reply to a JSON object.
                result = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocdbd",
                        "RICAccountService", "addMemberAccountsByMemberIdList", new Object[]{bindMemberIdList});
                operationResult.setMessage(result.getString("message"));
                break;
            case "testupdatepointsaving":
                DynamicObject member = entity.getDynamicObject("upsp_member");
                // The cast expects the member reference's primary key to be a Long.
                Long memberId = (Long) member.getPkValue();
                long pointBizTypeId = entity.getLong("upsp_pointbiztype_id");
                DynamicObjectCollection pointentry = entity.getDynamicObjectCollection("upsp_pointentry");
                // Keyed by point type id, so a type repeated across rows keeps the last quantity:
                // rows (type 7, 10) then (type 7, 3) give {7=3}.
                Map<Long, Integer> pointMap = new HashMap<>(pointentry.size());
                for (DynamicObject pointInfo: pointentry) {
                    Long pointtype = pointInfo.getLong("upsp_pointtype_id");
                    Integer pointqty = pointInfo.getInt("upsp_pointqty");
                    pointMap.put(pointtype, pointqty);
                }
                long orgId = entity.getLong("upsp_orgid_id");
                long channelId = entity.getLong("upsp_channelid_id");
                Date transactionTime = entity.getDate("upsp_transactiontime");
                String requestUuid = entity.getString("upsp_requestuuid");
                String srcNo = entity.getString("upsp_srcno");
                String srcBillEntityId = entity.getString("upsp_srcbillentityid_id");
                long srcBillId = entity.getLong("upsp_srcbillid");
                BigDecimal transactionAmount = entity.getBigDecimal("upsp_amount");
                long transCurrencyId = entity.getLong("upsp_currencyid_id");
                String comment = entity.getString("upsp_comment");
                Object param = null;
                // Mode A builds a bean and converts it with fastjson, so its keys come from the
                // bean's getters and include the unset source bill type and business type ids as
                // 0. Mode B fills a JSON object by hand with only the listed keys and puts in the
                // raw Date for the transaction time.
                switch (paramMode) {
                    case "A":
                        PointRightsTestParam pointRightsTestParam = new PointRightsTestParam();
                        pointRightsTestParam.setMemberId(memberId);
                        pointRightsTestParam.setPointBizTypeId(pointBizTypeId);
                        pointRightsTestParam.setPointMap(pointMap);
                        pointRightsTestParam.setTransactionTime(DateUtil.getDateTimeFormat(transactionTime));
                        pointRightsTestParam.setOrgId(orgId);
                        pointRightsTestParam.setChannelId(channelId);
                        pointRightsTestParam.setRequestUuid(requestUuid);
                        pointRightsTestParam.setSrcNo(srcNo);
                        pointRightsTestParam.setSrcBillEntityId(srcBillEntityId);
                        pointRightsTestParam.setSrcBillId(srcBillId);
                        pointRightsTestParam.setTransactionAmount(transactionAmount);
                        pointRightsTestParam.setTransCurrencyId(transCurrencyId);
                        pointRightsTestParam.setComment(comment);
                        param = JSONObject.toJSON(pointRightsTestParam);
                        break;
                    case "B":
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("memberId", memberId);
                        jsonObject.put("transactionTime", transactionTime);
                        jsonObject.put("pointBizTypeId", pointBizTypeId);
                        jsonObject.put("pointMap", pointMap);
                        jsonObject.put("orgId", orgId);
                        jsonObject.put("channelId", channelId);
                        jsonObject.put("requestUuid", requestUuid);
                        jsonObject.put("comment", comment);
                        jsonObject.put("srcBillId", srcBillId);
                        jsonObject.put("srcNo", srcNo);
                        jsonObject.put("srcBillEntityId", srcBillEntityId);
                        jsonObject.put("transactionAmount", transactionAmount);
                        jsonObject.put("transCurrencyId", transCurrencyId);
                        param = jsonObject;
                        break;
                }
                // Any other parameter mode leaves param null, so the method returns before calling
                // the service and sets no message.
                if (param == null) return;
                String bizinterface = entity.getString("upsp_bizinterface");
                // Interface codes A to E map to freeze, unfreeze, decrease frozen, increase
                // available and decrease available points; each call gets the same parameter
                // wrapped as a single argument.
                switch (bizinterface) {
                    case "A":
                        result = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocric",
                                "PointRightsService", "freezePoint", new Object[]{param});
                        break;
                    case "B":
                        result = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocric",
                                "PointRightsService", "unfreezePoint", new Object[]{param});
                        break;
                    case "C":
                        result = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocric",
                                "PointRightsService", "decreaseFrozenPoint", new Object[]{param});
                        break;
                    case "D":
                        result = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocric",
                                "PointRightsService", "increaseAvailablePoint", new Object[]{param});
                        break;
                    case "E":
                        result = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocric",
                                "PointRightsService", "decreaseAvailablePoint", new Object[]{param});
                        break;
                }
                // Shows the service's message field; with an unmatched interface code, result is
                // still the empty object from the start, so the message is null.
                operationResult.setMessage(result.getString("message"));
                break;
        }
    }


}
