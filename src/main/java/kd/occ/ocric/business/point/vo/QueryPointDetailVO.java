package kd.occ.ocric.business.point.vo;

import java.util.List;

/**
 * Query key for point details: member, transaction date range (yyyy-MM-dd text, end day included),
 * point types, statuses and page. Unset ids and page numbers are primitives and read 0.
 */
public class QueryPointDetailVO {

    /**
     * 会员id
     */
    private long memberId;

    /**
     * 开始日期
     */
    private String beginDate;

    /**
     * 结束日期
     */
    private String endDate;

    /**
     * 积分类型id集合
     */
    private List<Long> pointTypeIdList;

    /**
     * 积分状态集合
     */
    private List<String> pointStatusList;

    /**
     * 页码
     */
    private int pageIndex;

    /**
     * 每页笔数
     */
    private int pageSize;

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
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
}
