package kd.occ.ocric.business.test;

import java.util.List;

/**
 * Test request for the point detail query. The test form turns it into JSON, so its property
 * names are the JSON keys; dates are sent as text.
 */
public class QueryPointDetailTestParam {

    /**
     * 会员id
     */
    private long memberId;

    /**
     * 页码
     */
    private int pageIndex;

    /**
     * 每页笔数
     */
    private int pageSize;

    /**
     * 积分类型id集合
     */
    private List<Long> pointTypeIdList;

    /**
     * 积分状态集合
     */
    private List<String> pointStatusList;

    /**
     * 开始日期
     */
    private String beginDate;

    /**
     * 结束日期
     */
    private String endDate;

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public List<Long> getPointTypeIdList() {
        return pointTypeIdList;
    }

    public void setPointTypeIdList(List<Long> pointTypeIdList) {
        this.pointTypeIdList = pointTypeIdList;
    }

    public List<String> getPointStatusList() {
        return pointStatusList;
    }

    public void setPointStatusList(List<String> pointStatusList) {
        this.pointStatusList = pointStatusList;
    }

    public String getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(String beginDate) {
        this.beginDate = beginDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
}
