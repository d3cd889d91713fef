package kd.occ.ocdbd.common.mempoint;

import java.math.BigDecimal;

/**
 * Stand-in for the master-data app (ocdbd): one point detail as the point detail query returns it.
 */
public class PointDetailVO {

    /**
     * 单据编号
     */
    private String billNo;

    /**
     * 积分业务类型id
     */
    private long pointBizTypeId;

    /**
     * 积分业务类型名称
     */
    private String pointBizTypeName;

    /**
     * 积分类型id
     */
    private long pointTypeId;

    /**
     * 积分类型名称
     */
    private String pointTypeName;

    /**
     * 积分状态
     */
    private String pointStatus;

    /**
     * 增减标识
     */
    private String changeSign;

    /**
     * 发生数量
     */
    private int qty;

    /**
     * 交易时间(yyyy-MM-dd HH:mm:ss)
     */
    private String transactionTime;

    /**
     * 失效日期(yyyy-MM-dd)
     */
    private String expirationDate;

    /**
     * 组织id
     */
    private long orgId;

    /**
     * 组织名称
     */
    private String orgName;

    /**
     * 渠道id
     */
    private Long channelId;

    /**
     * 渠道名称
     */
    private String channelName;

    /**
     * 来源单据id
     */
    private long srcBillId;

    /**
     * 来源单据编号
     */
    private String srcBillNo;

    /**
     * 来源单据实体
     */
    private String srcBillEntityId;

    /**
     * 来源单据实体名称
     */
    private String srcBillEntityName;

    /**
     * 币别id
     */
    private Long currencyId;

    /**
     * 币别名称
     */
    private String currencyName;

    /**
     * 发生金额
     */
    private BigDecimal amount;

    /**
     * 备注
     */
    private String comment;

    /**
     * 创建时间(yyyy-MM-dd HH:mm:ss)
     */
    private String createTime;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public long getPointBizTypeId() {
        return pointBizTypeId;
    }

    public void setPointBizTypeId(long pointBizTypeId) {
        this.pointBizTypeId = pointBizTypeId;
    }

    public String getPointBizTypeName() {
        return pointBizTypeName;
    }

    public void setPointBizTypeName(String pointBizTypeName) {
        this.pointBizTypeName = pointBizTypeName;
    }

    public long getPointTypeId() {
        return pointTypeId;
    }

    public void setPointTypeId(long pointTypeId) {
        this.pointTypeId = pointTypeId;
    }

    public String getPointTypeName() {
        return pointTypeName;
    }

    public void setPointTypeName(String pointTypeName) {
        this.pointTypeName = pointTypeName;
    }

    public String getPointStatus() {
        return pointStatus;
    }

    public void setPointStatus(String pointStatus) {
        this.pointStatus = pointStatus;
    }

    public String getChangeSign() {
        return changeSign;
    }

    public void setChangeSign(String changeSign) {
        this.changeSign = changeSign;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public String getTransactionTime() {
        return transactionTime;
    }

    public void setTransactionTime(String transactionTime) {
        this.transactionTime = transactionTime;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public Long getChannelId() {
        return channelId;
    }

    public void setChannelId(Long channelId) {
        this.channelId = channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public long getSrcBillId() {
        return srcBillId;
    }

    public void setSrcBillId(long srcBillId) {
        this.srcBillId = srcBillId;
    }

    public String getSrcBillNo() {
        return srcBillNo;
    }

    public void setSrcBillNo(String srcBillNo) {
        this.srcBillNo = srcBillNo;
    }

    public String getSrcBillEntityId() {
        return srcBillEntityId;
    }

    public void setSrcBillEntityId(String srcBillEntityId) {
        this.srcBillEntityId = srcBillEntityId;
    }

    public String getSrcBillEntityName() {
        return srcBillEntityName;
    }

    public void setSrcBillEntityName(String srcBillEntityName) {
        this.srcBillEntityName = srcBillEntityName;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
