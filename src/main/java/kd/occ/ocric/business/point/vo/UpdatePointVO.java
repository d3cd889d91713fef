/*
 * Carries one point change request: the member and account, when it happened, the point business
 * type, organization and channel, the source bill it came from, the transaction currency and
 * amount, and the points to apply per key. Every field is a plain property with a getter and
 * setter and no validation, so id fields left unset read as 0 and object fields read as null. The
 * transaction time is kept as a String, so any date formatting has to happen before it is set.
 */
package kd.occ.ocric.business.point.vo;

import java.math.BigDecimal;
import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

/**
 * Carries the SDK deprecation marker.
 */
@SdkDeprecated
public class UpdatePointVO {
    /**
     * 会员id
     */
    private long memberId;
    /**
     * 积分账户id
     */
    private long pointAccountId;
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

    /**
     * Returned as stored, so it is null if never set, and its scale and rounding are whatever the
     * caller supplied.
     */
    public BigDecimal getTransactionAmount() {
        return transactionAmount;
    }

    public void setTransactionAmount(BigDecimal transactionAmount) {
        this.transactionAmount = transactionAmount;
    }

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public long getPointAccountId() {
        return pointAccountId;
    }

    public void setPointAccountId(long pointAccountId) {
        this.pointAccountId = pointAccountId;
    }

    /**
     * The text is kept verbatim; nothing here parses or checks its format.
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

    /**
     * Stored as a String, while the source bill id, bill type id and business type id are longs.
     */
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
     * Returns the caller's map itself, not a copy, so changes made through it show in this object;
     * Long keys map to Integer point quantities.
     */
    public Map<Long, Integer> getPointMap() {
        return pointMap;
    }

    /**
     * Keeps the reference passed in; a null map stays null.
     */
    public void setPointMap(Map<Long, Integer> pointMap) {
        this.pointMap = pointMap;
    }
}
