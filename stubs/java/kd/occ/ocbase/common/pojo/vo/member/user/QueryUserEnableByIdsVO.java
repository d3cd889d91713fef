package kd.occ.ocbase.common.pojo.vo.member.user;

/**
 * Stand-in for the common-utilities app (ocbase): one member's enable flag and status.
 */
public class QueryUserEnableByIdsVO {

    /**
     * 会员id
     */
    private long userId;

    /**
     * 会员状态：A-待激活，B-正常，C-已注销
     */
    private String userStatus;

    /**
     * 是否启用
     */
    private boolean enable;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(String userStatus) {
        this.userStatus = userStatus;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
