package kd.occ.ocric.business.test;

import java.util.List;

/**
 * Test request for the balance queries: memberId for one member, memberIdList for several.
 * The test form turns it into JSON, so its property names are the JSON keys.
 */
public class QueryPointSavingTestParam {

    /**
     * 会员id
     */
    private long memberId;

    /**
     * 会员id集合
     */
    private List<Long> memberIdList;

    /**
     * 积分类型id集合
     */
    private List<Long> pointTypeIdList;

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public List<Long> getMemberIdList() {
        return memberIdList;
    }

    public void setMemberIdList(List<Long> memberIdList) {
        this.memberIdList = memberIdList;
    }

    public List<Long> getPointTypeIdList() {
        return pointTypeIdList;
    }

    public void setPointTypeIdList(List<Long> pointTypeIdList) {
        this.pointTypeIdList = pointTypeIdList;
    }
}
