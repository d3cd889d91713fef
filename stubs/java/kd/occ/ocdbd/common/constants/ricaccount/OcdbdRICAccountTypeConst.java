package kd.occ.ocdbd.common.constants.ricaccount;

/**
 * Stand-in for the master-data app (ocdbd): the preset rights account types.
 */
public class OcdbdRICAccountTypeConst {

    /**
     * 主账户类型id
     */
    public static final long MAIN_ACCOUNT_TYPE_ID = 965136315454660608L;

    /**
     * 积分账户类型id
     */
    public static final long POINT_ACCOUNT_TYPE_ID = 965136725867305984L;

    /**
     * 是否主账户类型
     *
     * @param accountTypeId 账户类型id
     * @return true - 主账户
     */
    public static boolean isMainAccount(long accountTypeId) {
        return accountTypeId == MAIN_ACCOUNT_TYPE_ID;
    }

    /**
     * 是否积分账户类型
     *
     * @param accountTypeId 账户类型id
     * @return true - 积分账户
     */
    public static boolean isPointAccount(long accountTypeId) {
        return accountTypeId == POINT_ACCOUNT_TYPE_ID;
    }
}
