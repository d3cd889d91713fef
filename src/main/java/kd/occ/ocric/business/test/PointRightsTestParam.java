/*
 * Holds the parameters that the test plugin sends to the point rights service when its parameter
 * mode is A. The plugin fills every field except the source bill type and business type ids, then
 * turns the object into a JSON object through fastjson, whose keys follow these getters. It
 * mirrors the point change request fields, but has no point account id and adds a request id.
 * Accessors store and return values as given, so ids left unset go out as 0.
 */
package kd.occ.ocric.business.test;

import java.math.BigDecimal;
import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

/**
 * Carries the SDK deprecation marker.
 */
@SdkDeprecated
public class PointRightsTestParam {
    /**
     * 请求id
     */
    private String requestUuid;

    /**
     * 会员id
     */
    private long memberId;

    /**
     * 操作时间
     */
    private String transactionTime;
    /**
     * 积分业务类型id
     */
    private long pointBizTypeId;
    /**
     * 业务组织id
     */
    private long orgId;
    /**
     * 渠道id
     */
    private long channelId;
    /**
     * 备注
     */
    private String comment;
    /**
     * 标识操作的实体编号
     */
    private String srcBillEntityId;
    /**
     * 来源单据体id
     */
    private long srcBillId;
    /**
     * 单据编码
     */
    private String srcNo;
    /**
     * 来源单据类型
     */
    private long srcBillTypeId;
    /**
     * 来源单据业务类型
     */
    private long srcBusinessTypeId;
    /**
     * 交易货币
     */
    private long transCurrencyId;
    /**
     * 交易金额
     */
    private BigDecimal transactionAmount;
    /**
     * 操作的积分
     */
    private Map<Long, Integer> pointMap ;

    /**
     * The request id is copied verbatim from the test form and is the only field here with no
     * counterpart in the point change request.
     */
    public String getRequestUuid() {
        return requestUuid;
    }

    public void setRequestUuid(String requestUuid) {
        this.requestUuid = requestUuid;
    }

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    /**
     * The plugin sets this to the form's date formatted by its date utility, whereas mode B sends
     * the raw Date.
     */
    public String getTransactionTime() {
        return transactionTime;
    }

    public void setTransactionTime(String transactionTime) {
        this.transactionTime = transactionTime;
    }

    public long getPointBizTypeId() {
        return pointBizTypeId;
    }

    public void setPointBizTypeId(long pointBizTypeId) {
        this.pointBizTypeId = pointBizTypeId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getSrcBillEntityId() {
        return srcBillEntityId;
    }

    public void setSrcBillEntityId(String srcBillEntityId) {
        this.srcBillEntityId = srcBillEntityId;
    }

    public long getSrcBillId() {
        return srcBillId;
    }

    public void setSrcBillId(long srcBillId) {
        this.srcBillId = srcBillId;
    }

    public String getSrcNo() {
        return srcNo;
    }

    public void setSrcNo(String srcNo) {
        this.srcNo = srcNo;
    }

    /**
     * The plugin never sets this or the source business type id, so both reach the service as 0.
     */
    public long getSrcBillTypeId() {
        return srcBillTypeId;
    }

    public void setSrcBillTypeId(long srcBillTypeId) {
        this.srcBillTypeId = srcBillTypeId;
    }

    public long getSrcBusinessTypeId() {
        return srcBusinessTypeId;
    }

    public void setSrcBusinessTypeId(long srcBusinessTypeId) {
        this.srcBusinessTypeId = srcBusinessTypeId;
    }

    public long getTransCurrencyId() {
        return transCurrencyId;
    }

    public void setTransCurrencyId(long transCurrencyId) {
        this.transCurrencyId = transCurrencyId;
    }

    public BigDecimal getTransactionAmount() {
        return transactionAmount;
    }

    public void setTransactionAmount(BigDecimal transactionAmount) {
        this.transactionAmount = transactionAmount;
    }

    /**
     * The plugin passes a map of point type id to quantity built from its entry rows, where a
     * repeated point type keeps only the last row's quantity.
     */
    public Map<Long, Integer> getPointMap() {
        return pointMap;
    }

    public void setPointMap(Map<Long, Integer> pointMap) {
        this.pointMap = pointMap;
    }
}
