package kd.occ.ocric.common.constants;

/**
 * 积分明细(ocric_pointdetail)字段
 */
public class OcricPointDetailConst {

    /**
     * 积分明细全部字段
     */
    public static final String ALL_FIELDS_STRING = "id,billno,memberid,pointaccountid,pointbiztypeid,transactiontime,"
            + "orgid,channelid,pointtypeid,qty,detailtype,status,changesign,expirationdate,srcbillentityid,srcbillid,"
            + "srcbillno,comment,amount,currencyid,createtime";
}
