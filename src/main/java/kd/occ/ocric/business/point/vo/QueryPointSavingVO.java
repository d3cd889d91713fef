/*
 * Holds the inputs for a point balance query: a member id, a point account id and a list of point
 * type ids, each stored and returned as given with no checks.
 */
package kd.occ.ocric.business.point.vo;

import java.util.List;

public class QueryPointSavingVO {

    /**
     * 会员id
     */
    private long memberId;
    /**
     * 积分账户id
     */
    private long pointAccountId;

    /**
     * Stays null until set; the ids are boxed Long values.
     */
    private List<Long> pointTypeIdList;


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

    public List<Long> getPointTypeIdList() {
        return pointTypeIdList;
    }

    public void setPointTypeIdList(List<Long> pointTypeIdList) {
        this.pointTypeIdList = pointTypeIdList;
    }
}
