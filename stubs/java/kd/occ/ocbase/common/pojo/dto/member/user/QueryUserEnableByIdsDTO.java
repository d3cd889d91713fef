package kd.occ.ocbase.common.pojo.dto.member.user;

import java.util.List;

/**
 * Stand-in for the common-utilities app (ocbase): request of the member enable-status query.
 */
public class QueryUserEnableByIdsDTO {

    /**
     * 会员id集合
     */
    private List<Long> userIds;

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }
}
