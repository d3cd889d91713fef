/*
 * Runs test calls against a points service after form operations and shows each reply on the form,
 * and also runs a one-off SQL pass that fills in member ids on account and point tables.
 * afterDoOperation branches on the operation key. Each of the three query keys reads its inputs
 * from the form model and builds a request either by serializing a parameter bean or by filling a
 * JSONObject by hand, as chosen by the parammode field. It dispatches the request with
 * DispatchServiceHelper and parses the JSON reply into entry-grid rows, either by reading keys
 * directly or by mapping to MServiceResult and VO classes, as chosen by the resultmode field. The
 * clearoverduepoint key runs four UPDATE statements inside one new transaction. Any other key
 * shows the message of the operation's own result.
 */
package kd.occ.ocric.business.test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.AbstractFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.serviceresult.MServiceResult;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Holds no fields: every input is read from the form model on each call and every output goes back
 * to the model, the view or the database.
 */
public class TestRICPlugin extends AbstractFormPlugin {

    /**
     * Called after the platform has carried out a form operation. Each query branch follows the
     * same order: read inputs, build the request, call the service, show the raw reply, clear the
     * result grid, refill it between beginInit and endInit, and refresh the grid on the client.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        AbstractFormView view = (AbstractFormView) this.getView();
        // Each query branch appends the raw reply JSON to this localized prefix and shows it as a
        // tip before any parsing, so the whole reply is visible even when the grid stays empty.
        StringBuilder builder = new StringBuilder(ResManager.loadKDString("接口返回结果：", "TestRICPlugin_0", "occ-ocric-business"));
        // Both modes recognise only "A" and "B". Any other parammode returns before the service is
        // called and leaves the grids untouched. Any other resultmode still clears and refreshes
        // the grid, but adds no rows.
        String paramMode = (String)model.getValue("parammode");
        String resultMode = (String)model.getValue("resultmode");
        // These locals are declared outside the switch so that several cases can reuse them. Each
        // case assigns them before it reads them.
        DynamicObjectCollection qpsp_entry;
        long memberId;
        DynamicObjectCollection parampointtype = null;
        List<Long> pointtypeIdList = null;
        switch (key) {
            case "testquerypoint":
                memberId = (long)model.getValue("qpsp_member_id");
                // A multi-select base-data field gives a collection of link rows, and each row
                // holds the chosen object under "fbasedataid". The ids are gathered in selection
                // order, so with nothing selected the list is empty rather than null.
                parampointtype = (DynamicObjectCollection) model.getValue("qpsp_pointtype");
                pointtypeIdList = new ArrayList<>(parampointtype.size());
                for (DynamicObject object : parampointtype) {
                    DynamicObject pointtype = object.getDynamicObject("fbasedataid");
                    Long pointtypeId = (Long) pointtype.getPkValue();
                    pointtypeIdList.add(pointtypeId);
                }
                // The whole switch body is one scope, so the later cases assign and use this same
                // variable without declaring it again. Each case assigns it in both its "A" and
                // "B" branches before the service call, which keeps it definitely assigned.
                Object param;
                switch (paramMode){
                    // Mode A lets fastjson build the JSON from the getters of
                    // QueryPointSavingTestParam. Mode B writes the keys memberId and
                    // pointTypeIdList by hand, so the two modes can be compared against the same
                    // service method.
                    case "A":
                        QueryPointSavingTestParam queryPointSavingTestParam = new QueryPointSavingTestParam();
                        queryPointSavingTestParam.setMemberId(memberId);
                        queryPointSavingTestParam.setPointTypeIdList(pointtypeIdList);
                        param = JSONObject.toJSON(queryPointSavingTestParam);
                        break;
                    case "B":
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("memberId",memberId);
                        jsonObject.put("pointTypeIdList",pointtypeIdList);
                        param = jsonObject;
                        break;
                    default:
                        // Leaves the handler before the service call, so the tip and the grid from
                        // the previous run stay on screen.
                        return ;
                }
                // The request goes as the only argument to queryPointSavingByMemberId on
                // PointRightsService, and the reply is cast straight to a JSONObject.
                JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocric", "PointRightsService", "queryPointSavingByMemberId", new Object[]{param});
                builder.append(result);
                this.getView().showTipNotification(builder.toString());
                // The old rows are deleted before beginInit. The new rows are then added in one
                // batch while init mode holds back per-field change handling.
                model.deleteEntryData("qpsp_entry");
                model.beginInit();
                // Each field name added here fixes a column position, and each addRow call below
                // must pass its values in the same order: type id, type name, available quantity,
                // then frozen quantity into the freezeqty column.
                TableValueSetter vs2 = new TableValueSetter();
                vs2.addField("qpsr_pointtypeid");
                vs2.addField("qpsr_pointtypename");
                vs2.addField("qpsr_availableqty");
                vs2.addField("qpsr_freezeqty");
                switch (resultMode){
                    case "A":
                        String code = result.getString("code");
                        String message = result.getString("message");
                        // The message is shown as an error notification before the code is
                        // checked, so it also appears when the reply reports success.
                        this.getView().showErrorNotification(message);
                        // Both "0" and "-1" let the data array fill the grid. Any other code, for
                        // example "1", leaves the grid empty after it has been cleared.
                        if (code.equals("0") || code.equals("-1")) {
                            JSONArray data = result.getJSONArray("data");

                            for (Object pointSaving : data) {
                                JSONObject jsonObj = (JSONObject) pointSaving;
                                // fastjson's getLongValue and getIntValue return 0 for a missing
                                // or null key, so an incomplete entry becomes a row of zeros
                                // rather than a failure. The reply key frozenQty goes into the
                                // grid's freezeqty column.
                                long pointTypeId = jsonObj.getLongValue("pointTypeId");
                                String pointTypeName = jsonObj.getString("pointTypeName");
                                int availableQty = jsonObj.getIntValue("availableQty");
                                int frozenQty = jsonObj.getIntValue("frozenQty");
                                vs2.addRow(pointTypeId, pointTypeName, availableQty, frozenQty);
                            }
                        }
                        break;
                    case "B":
                        // Mode B maps the whole reply onto MServiceResult. Its data part is then
                        // cast to a JSONArray and converted into PointSavingTestVO objects, which
                        // feed the same four columns as mode A.
                        MServiceResult res = result.toJavaObject(MServiceResult.class);
                        this.getView().showErrorNotification(res.getMessage());
                        String code2 = res.getCode();
                        if (code2.equals("0") || code2.equals("-1")) {
                            List<PointSavingTestVO> pointSavingVOList = ((JSONArray)res.getData()).toJavaList(PointSavingTestVO.class);
                            for (PointSavingTestVO pointSavingVO : pointSavingVOList){
                                vs2.addRow(pointSavingVO.getPointTypeId(),pointSavingVO.getPointTypeName(),pointSavingVO.getAvailableQty(),
                                    pointSavingVO.getFrozenQty());
                            }
                        }
                        break;
                    default:
                        break;
                }
                model.batchCreateNewEntryRow("qpsp_entry",vs2);
                model.endInit();
                view.updateView("qpsp_entry");
                break;
            case "testquerypointdetail":
                memberId = (long)model.getValue("qpdp_member_id");
                parampointtype = (DynamicObjectCollection) model.getValue("qpdp_pointtype");
                // Builds the point-type id list in the same way as the saving query, here from the
                // qpdp_pointtype field.
                pointtypeIdList = new ArrayList<>(parampointtype.size());
                for (DynamicObject object : parampointtype) {
                    DynamicObject pointtype = object.getDynamicObject("fbasedataid");
                    Long pointtypeId = (Long) pointtype.getPkValue();
                    pointtypeIdList.add(pointtypeId);
                }
                String parampointstatus = (String)model.getValue("qpdp_pointstatus");
                List<String> pointstatusList = null;
                if (StringUtils.isNotBlank(parampointstatus)) {
                    // The status field is a comma-separated list, for example "1,2" becomes "1 2"
                    // and then ["1","2"]; "1, 2" gives the same. A blank field leaves the list
                    // null, and null is what gets sent.
                    parampointstatus = parampointstatus.replace(',', ' ');
                    String[] pointstatusArray = parampointstatus.trim().split("\\s+");
                    pointstatusList = Arrays.asList(pointstatusArray);
                }
                Date begindate = (Date)model.getValue("qpdp_begindate");
                Date enddate = (Date)model.getValue("qpdp_enddate");
                // The page index comes from an integer field, but the page size is stored as a
                // string and parsed, so "20" becomes 20. A non-numeric value throws
                // NumberFormatException out of this handler before any request is built.
                int pageindex = (int)model.getValue("qpdp_pageindex");
                int pagesize = Integer.parseInt((String) model.getValue("qpdp_pagesize"));
                switch (paramMode){
                    case "A":
                        QueryPointDetailTestParam queryPointDetailTestParam = new QueryPointDetailTestParam();
                        queryPointDetailTestParam.setMemberId(memberId);
                        queryPointDetailTestParam.setPageIndex(pageindex);
                        queryPointDetailTestParam.setPageSize(pagesize);
                        queryPointDetailTestParam.setPointTypeIdList(pointtypeIdList);
                        queryPointDetailTestParam.setPointStatusList(pointstatusList);
                        // Each date is added only when it is set, so a blank begin or end date
                        // leaves that bound out of the request entirely. The text form of a date
                        // is whatever DateUtil.getDateTimeFormat produces.
                        if (begindate != null) {
                            queryPointDetailTestParam.setBeginDate(DateUtil.getDateTimeFormat(begindate));
                        }
                        if (enddate != null) {
                            queryPointDetailTestParam.setEndDate(DateUtil.getDateTimeFormat(enddate));
                        }
                        param = JSONObject.toJSON(queryPointDetailTestParam);
                        break;
                    case "B":
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("memberId",memberId);
                        jsonObject.put("pageIndex",pageindex);
                        jsonObject.put("pageSize",pagesize);
                        jsonObject.put("pointTypeIdList",pointtypeIdList);
                        jsonObject.put("pointStatusList",pointstatusList);
                        if (begindate != null){
                            jsonObject.put("beginDate", DateUtil.getDateTimeFormat(begindate));
                        }
                        if (enddate != null){
                            jsonObject.put("endDate", DateUtil.getDateTimeFormat(enddate));
                        }
                        param = jsonObject;
                        break;
                    default:
                        return ;
                }
                // Sends the request to queryPointDetailByMemberId on the same service.
                JSONObject result2 = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocric", "PointRightsService", "queryPointDetailByMemberId", new Object[]{param});
                builder.append(result2);
                this.getView().showTipNotification(builder.toString());
                model.deleteEntryData("qpdr_entry");
                model.beginInit();
                // Adds 21 columns. Each addRow call below passes 21 values in exactly this order,
                // so adding, removing or moving a field here must be matched in both result modes.
                // The reply key qty goes into the pointqty column.
                TableValueSetter vs = new TableValueSetter();
                vs.addField("qpdr_billno");
                vs.addField("qpdr_pointbiztypeid");
                vs.addField("qpdr_pointbiztypename");
                vs.addField("qpdr_pointtypeid");
                vs.addField("qpdr_pointtypename");
                vs.addField("qpdr_pointstatus");
                vs.addField("qpdr_changesign");
                vs.addField("qpdr_pointqty");
                vs.addField("qpdr_transactiontime");
                vs.addField("qpdr_orgid");
                vs.addField("qpdr_orgname");
                vs.addField("qpdr_channelid");
                vs.addField("qpdr_channelname");
                vs.addField("qpdr_comment");
                vs.addField("qpdr_createtime");
                vs.addField("qpdr_srcbillentityid");
                vs.addField("qpdr_srcbillentityname");
                vs.addField("qpdr_srcbillid");
                vs.addField("qpdr_srcbillno");
                vs.addField("qpdr_currencyid");
                vs.addField("qpdr_currencyname");
                switch (resultMode){
                    case "A":
                        String code = result2.getString("code");
                        String message = result2.getString("message");
                        // The detail query treats only "0" as success. The saving queries also
                        // accept "-1". Any other code shows the message and writes no rows; the
                        // cleared grid is still refreshed.
                        if (code.equals("0")){
                            JSONArray data = result2.getJSONArray("data");
                            for (Object pointDetail : data) {
                                JSONObject jsonObj = (JSONObject) pointDetail;
                                String billno = jsonObj.getString("billNo");
                                long pointbiztypeid = jsonObj.getLongValue("pointBizTypeId");
                                String pointbiztypename = jsonObj.getString("pointBizTypeName");
                                long pointtypeid = jsonObj.getLongValue("pointTypeId");
                                String pointtypename = jsonObj.getString("pointTypeName");
                                String pointstatus = jsonObj.getString("pointStatus");
                                String changesign = jsonObj.getString("changeSign");
                                int pointqty = jsonObj.getIntValue("qty");
                                String transactiontime = jsonObj.getString("transactionTime");
                                // transactionTime is kept as the text found in the reply, while
                                // getDate lets fastjson turn createTime into a Date before it
                                // reaches the grid.
                                Date createtime = jsonObj.getDate("createTime");
                                long orgid = jsonObj.getLongValue("orgId");
                                String orgname = jsonObj.getString("orgName");
                                long channelid = jsonObj.getLongValue("channelId");
                                String channelname = jsonObj.getString("channelName");
                                String comment = jsonObj.getString("comment");
                                String srcbillentityid = jsonObj.getString("srcBillEntityId");
                                String srcbillentityname = jsonObj.getString("srcBillEntityName");
                                long srcbillid = jsonObj.getLongValue("srcBillId");
                                String srcbillno = jsonObj.getString("srcBillNo");
                                long currencyid = jsonObj.getLongValue("currencyId");
                                String currencyname = jsonObj.getString("currencyName");
                                vs.addRow(billno, pointbiztypeid, pointbiztypename, pointtypeid, pointtypename,
                                        pointstatus, changesign, pointqty, transactiontime, orgid, orgname, channelid, channelname,
                                        comment, createtime, srcbillentityid,srcbillentityname, srcbillid, srcbillno, currencyid, currencyname);
                            }
                        } else {
                            this.getView().showErrorNotification(message);
                            // This break, like the one in mode B, leaves only the resultMode
                            // switch. Control still reaches the batch create, endInit and refresh
                            // below, with zero rows.
                            break;
                        }
                        break;
                    case "B":
                        MServiceResult res = result2.toJavaObject(MServiceResult.class);
                        if (!res.getCode().equals("0")) {
                            this.getView().showErrorNotification(res.getMessage());
                            break;
                        } else {
                            // The data part is converted into PointDetailTestVO objects and then
                            // unpacked field by field into the same 21-column order used by mode
                            // A.
                            List<PointDetailTestVO> pointDetailTestVOList = ((JSONArray)res.getData()).toJavaList(PointDetailTestVO.class);
                            for (PointDetailTestVO pointDetailVO : pointDetailTestVOList){
                                String billno = pointDetailVO.getBillNo();
                                long pointbiztypeid = pointDetailVO.getPointBizTypeId();
                                String pointbiztypename = pointDetailVO.getPointBizTypeName();
                                long pointtypeid = pointDetailVO.getPointTypeId();
                                String pointtypename = pointDetailVO.getPointTypeName();
                                String pointstatus = pointDetailVO.getPointStatus();
                                String changesign = pointDetailVO.getChangeSign();
                                int pointqty = pointDetailVO.getQty();
                                String transactiontime = pointDetailVO.getTransactionTime();
                                long orgid = pointDetailVO.getOrgId();
                                String orgname = pointDetailVO.getOrgName();
                                long channelid = pointDetailVO.getChannelId();
                                String channelname = pointDetailVO.getChannelName();
                                String comment = pointDetailVO.getComment();
                                Date createtime = pointDetailVO.getCreateTime();
                                String srcbillentityid = pointDetailVO.getSrcBillEntityId();
                                String srcbillentityname = pointDetailVO.getSrcBillEntityName();
                                long srcbillid = pointDetailVO.getSrcBillId();
                                String srcbillno = pointDetailVO.getSrcBillNo();
                                long currencyid = pointDetailVO.getCurrencyId();
                                String currencyname = pointDetailVO.getCurrencyName();
                                vs.addRow(billno, pointbiztypeid, pointbiztypename, pointtypeid, pointtypename,
                                    pointstatus, changesign, pointqty, transactiontime, orgid, orgname, channelid, channelname,
                                    comment, createtime, srcbillentityid, srcbillentityname, srcbillid, srcbillno, currencyid, currencyname);
                            }
                        }
                        break;
                    default:
                        break;
                }
                model.batchCreateNewEntryRow("qpdr_entry",vs);
                model.endInit();
                view.updateView("qpdr_entry");
                break;
            // Runs the four member-id updates. The success tip appears only when updateData
            // returns without throwing. A KDBizException is shown with its own stack-trace
            // message, and any other exception with the full trace from ExceptionUtils.
            case "clearoverduepoint":
                try {
                    this.updateData();
                    this.getView().showSuccessNotification(ResManager.loadKDString("成功。", "TestRICPlugin_1", "occ-ocric-business"));
                }catch (KDBizException e) {
                    this.getView().showErrorNotification(ResManager.loadKDString("失败：", "TestRICPlugin_2", "occ-ocric-business") + e.getStackTraceMessage());
                }catch (Exception e) {
                    this.getView().showErrorNotification(ResManager.loadKDString("失败：未知异常-", "TestRICPlugin_3", "occ-ocric-business") + ExceptionUtils.getStackTrace(e));
                }
                break;
            case "testbatchquerypoint":
                // Member ids come from a multi-select member field, read through the same
                // "fbasedataid" link rows as the point types.
                qpsp_entry = (DynamicObjectCollection) model.getValue("qbpsp_memberidlist");
                List<Long> memberidlist = new ArrayList<>(qpsp_entry.size());
                for (DynamicObject object : qpsp_entry) {
                    DynamicObject member = object.getDynamicObject("fbasedataid");
                    memberidlist.add((Long) member.getPkValue());
                }
                parampointtype = (DynamicObjectCollection) model.getValue("qbpsp_pointtype");
                pointtypeIdList = new ArrayList<>(parampointtype.size());
                for (DynamicObject object : parampointtype) {
                    DynamicObject pointtype = object.getDynamicObject("fbasedataid");
                    Long pointtypeId = (Long) pointtype.getPkValue();
                    pointtypeIdList.add(pointtypeId);
                }
                switch (paramMode){
                    case "A":
                        QueryPointSavingTestParam queryPointSavingTestParam = new QueryPointSavingTestParam();
                        // In the batch request the bean's member-id list is set and the single
                        // member id is not, and mode B likewise writes only memberIdList.
                        queryPointSavingTestParam.setMemberIdList(memberidlist);
                        queryPointSavingTestParam.setPointTypeIdList(pointtypeIdList);
                        param = JSONObject.toJSON(queryPointSavingTestParam);
                        break;
                    case "B":
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("memberIdList",memberidlist);
                        jsonObject.put("pointTypeIdList",pointtypeIdList);
                        param = jsonObject;
                        break;
                    default:
                        return ;
                }
                // Calls queryPointSavingByMemberIdList. Its data is an object keyed by member id,
                // not an array.
                JSONObject result3 = (JSONObject)DispatchServiceHelper.invokeBizService("occ", "ocric", "PointRightsService", "queryPointSavingByMemberIdList", new Object[]{param});
                builder.append(result3);
                this.getView().showTipNotification(builder.toString());
                model.deleteEntryData("qbpsr_entry");
                model.beginInit();
                TableValueSetter vs3 = new TableValueSetter();
                vs3.addField("qbpsr_memberid");
                vs3.addField("qbpsr_pointtypeid");
                vs3.addField("qbpsr_pointtypename");
                vs3.addField("qbpsr_availableqty");
                vs3.addField("qbpsr_freezeqty");
                switch (resultMode){
                    case "A":
                        String code = result3.getString("code");
                        String message = result3.getString("message");
                        this.getView().showErrorNotification(message);
                        if (code.equals("0") || code.equals("-1")) {
                            // Each key of data is a member id as text, and its value is that
                            // member's array of savings. For example, a key "1001" gives
                            // rowMemberId 1001 on every row built from its array. Rows come out
                            // grouped by member, in the order data.keySet() yields.
                            JSONObject data = (JSONObject)result3.get("data");
                            for (String memberIdKey : data.keySet()){
                                // Long.parseLong throws NumberFormatException for a key that is
                                // not a plain decimal number, which ends the handler before
                                // endInit.
                                long rowMemberId = Long.parseLong(memberIdKey);
                                JSONArray jsonArray = (JSONArray)data.get(memberIdKey);
                                for (Object pointSaving : jsonArray) {
                                    JSONObject jsonObj = (JSONObject) pointSaving;
                                    long pointTypeId = jsonObj.getLongValue("pointTypeId");
                                    String pointTypeName = jsonObj.getString("pointTypeName");
                                    int availableQty = jsonObj.getIntValue("availableQty");
                                    int frozenQty = jsonObj.getIntValue("frozenQty");
                                    vs3.addRow(rowMemberId, pointTypeId, pointTypeName, availableQty, frozenQty);
                                }
                            }
                        }
                        break;
                    case "B":
                        MServiceResult res = result3.toJavaObject(MServiceResult.class);
                        // The code is read from the raw reply while the message comes from the
                        // mapped MServiceResult. Both come from the same JSON, so they agree.
                        String code2 = result3.getString("code");
                        this.getView().showErrorNotification(res.getMessage());
                        if (code2.equals("0") || code2.equals("-1")) {
                            JSONObject jsonObject = (JSONObject)res.getData();
                            for (String memberIdKey : jsonObject.keySet()){
                                long rowMemberId = Long.parseLong(memberIdKey);
                                JSONArray jsonArray = (JSONArray)jsonObject.get(memberIdKey);
                                List<PointSavingTestVO> pointSavingVOList = jsonArray.toJavaList(PointSavingTestVO.class);
                                for (PointSavingTestVO pointSavingVO : pointSavingVOList){
                                    vs3.addRow(rowMemberId, pointSavingVO.getPointTypeId(),pointSavingVO.getPointTypeName(),pointSavingVO.getAvailableQty(),
                                        pointSavingVO.getFrozenQty());
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                model.batchCreateNewEntryRow("qbpsr_entry",vs3);
                model.endInit();
                view.updateView("qbpsr_entry");
                break;
            default:
                // Any operation other than the four above only has its platform result message
                // shown. A null result shows nothing.
                OperationResult operationResult = args.getOperationResult();
                if(null != operationResult){
                    this.getView().showTipNotification(args.getOperationResult().getMessage());
                }
                break;
        }
    }

    /**
     * Gives each account that appears as FSUBACCOUNTID in an entry row the FMEMBERID of that
     * entry's parent account, considering only parents with FMEMBERID above 0. The same FROM…WHERE
     * text is used twice: as a scalar subquery that supplies the new value, and inside EXISTS. The
     * EXISTS part restricts the UPDATE to matched rows, so unmatched accounts keep their member id
     * instead of being set to NULL when the subquery finds no row. The returned count is the
     * number of rows DB.update changed on the drp route.
     */
    private int updateAccountDate(){
        StringBuilder subSql = new StringBuilder(256);
        // The trailing WHERE TT.FSUBACCOUNTID = T.FID ties this derived table to the row being
        // updated through the outer alias T. If one sub-account appears under two parents, the
        // scalar subquery yields two rows, which the database rejects.
        subSql.append(" FROM( ");
        subSql.append(" SELECT T1.FSUBACCOUNTID, T2.FMEMBERID TM ");
        subSql.append(" FROM T_OCDBD_RICACCOUNTENTRY AS T1, T_OCDBD_RICACCOUNT AS T2 ");
        subSql.append(" WHERE T1.FID = T2.FID  ");
        subSql.append(" AND T2.FMEMBERID > 0  ");
        subSql.append(" )AS TT  ");
        subSql.append(" WHERE TT.FSUBACCOUNTID = T.FID ");
        StringBuilder updateSql = new StringBuilder(512);
        updateSql.append(" UPDATE T_OCDBD_RICACCOUNT T ");
        updateSql.append(" SET FMEMBERID =  ");
        updateSql.append(" ( SELECT TM  ");
        updateSql.append(subSql);
        updateSql.append(" ) WHERE EXISTS ( ");
        updateSql.append(" SELECT 1 ");
        updateSql.append(subSql);
        updateSql.append(" ) ");
        return DB.update(DBRoute.of("drp"), updateSql.toString());

    }

    /**
     * Copies the member id of each point-saving row's account (joined on FPOINTACCOUNTID) onto
     * that row. It uses the same scalar-subquery-plus-EXISTS form as updateAccountDate, so rows
     * whose account has no positive member id are left unchanged.
     */
    private int updatePointSavingDate(){
        StringBuilder subSql = new StringBuilder(256);
        subSql.append(" FROM( ");
        subSql.append(" SELECT T1.FID,T2.FMEMBERID TM ");
        subSql.append(" FROM T_OCRIC_POINTSAVING T1,T_OCDBD_RICACCOUNT T2 ");
        subSql.append(" WHERE T1.FPOINTACCOUNTID=T2.FID   ");
        subSql.append(" AND T2.FMEMBERID>0  ");
        subSql.append(" )AS TT  ");
        subSql.append(" WHERE TT.FID=T.FID ");
        StringBuilder updateSql = new StringBuilder(512);
        updateSql.append(" UPDATE T_OCRIC_POINTSAVING T ");
        updateSql.append(" SET FMEMBERID =  ");
        updateSql.append(" ( SELECT TM  ");
        updateSql.append(subSql);
        updateSql.append(" ) WHERE EXISTS ( ");
        updateSql.append(" SELECT 1 ");
        updateSql.append(subSql);
        updateSql.append(" ) ");
        return DB.update(DBRoute.of("drp"), updateSql.toString());

    }

    /**
     * Applies the same account-to-row member-id copy to the available point batch table, joined on
     * FPOINTACCOUNTID.
     */
    private int updateAvlPointBatchDate(){
        StringBuilder subSql = new StringBuilder(256);
        subSql.append(" FROM( ");
        subSql.append(" SELECT T1.FID,T2.FMEMBERID TM ");
        subSql.append(" FROM T_OCRIC_AVLPOINTBATCH T1,T_OCDBD_RICACCOUNT T2 ");
        subSql.append(" WHERE T1.FPOINTACCOUNTID=T2.FID   ");
        subSql.append(" AND T2.FMEMBERID>0  ");
        subSql.append(" )AS TT  ");
        subSql.append(" WHERE TT.FID=T.FID ");
        StringBuilder updateSql = new StringBuilder(512);
        updateSql.append(" UPDATE T_OCRIC_AVLPOINTBATCH T ");
        updateSql.append(" SET FMEMBERID =  ");
        updateSql.append(" ( SELECT TM  ");
        updateSql.append(subSql);
        updateSql.append(" ) WHERE EXISTS ( ");
        updateSql.append(" SELECT 1 ");
        updateSql.append(subSql);
        updateSql.append(" ) ");
        return DB.update(DBRoute.of("drp"), updateSql.toString());

    }

    /**
     * Applies the same account-to-row member-id copy to the point detail table, joined on
     * FPOINTACCOUNTID.
     */
    private int updatePointDetailDate(){
        StringBuilder subSql = new StringBuilder(256);
        subSql.append(" FROM( ");
        subSql.append(" SELECT T1.FID,T2.FMEMBERID TM ");
        subSql.append(" FROM T_OCRIC_POINTDETAIL T1,T_OCDBD_RICACCOUNT T2 ");
        subSql.append(" WHERE T1.FPOINTACCOUNTID=T2.FID   ");
        subSql.append(" AND T2.FMEMBERID>0  ");
        subSql.append(" )AS TT  ");
        subSql.append(" WHERE TT.FID=T.FID ");
        StringBuilder updateSql = new StringBuilder(512);
        updateSql.append(" UPDATE T_OCRIC_POINTDETAIL T ");
        updateSql.append(" SET FMEMBERID =  ");
        updateSql.append(" ( SELECT TM  ");
        updateSql.append(subSql);
        updateSql.append(" ) WHERE EXISTS ( ");
        updateSql.append(" SELECT 1 ");
        updateSql.append(subSql);
        updateSql.append(" ) ");
        return DB.update(DBRoute.of("drp"), updateSql.toString());

    }

    /**
     * TX.requiresNew starts a transaction of its own, so the four updates do not join a caller's
     * transaction. The account update runs first, and the three point-table updates then read
     * T_OCDBD_RICACCOUNT inside that same transaction. As a result, rows tied to a sub-account
     * pick up the member id it was given a moment earlier. The row counts returned by each update
     * are discarded.
     */
    private void updateData() {
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                this.updateAccountDate();
                this.updatePointSavingDate();
                this.updateAvlPointBatchDate();
                this.updatePointDetailDate();
            }catch (KDBizException e) {
                // Marks the transaction for rollback before rethrowing, so the statements already
                // run are not kept when the handle closes at the end of the try-with-resources
                // block. The caller then reports the exception.
                txHandle.markRollback();
                throw e;
            }
        }
    }
}
