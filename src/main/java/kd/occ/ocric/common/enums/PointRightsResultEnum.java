/*
 * Result codes 30001 to 30020 of the point rights operations, each paired with a user-facing
 * message; the tests compare these codes with the error code of the KDBizException that a refused
 * call throws.
 */
package kd.occ.ocric.common.enums;

import kd.occ.ocbase.common.util.serviceresult.IResultEnum;

/**
 * 积分权益结果码
 */
public enum PointRightsResultEnum implements IResultEnum {

    ERROR_MEMBERID_REQUIRED("30001", "会员id不能为空"),

    ERROR_MEMBERID_ILLEGAL("30002", "会员id不合法"),

    /**
     * The WARN_ entries for a disabled, pending or cancelled member still stop a point change, yet
     * the balance query by member list reports them per member and returns balances anyway.
     */
    WARN_DISABLED_MEMBER("30003", "会员已禁用"),

    WARN_NONACTIVATED_MEMBER("30004", "会员待激活"),

    WARN_CANCELLED_MEMBER("30005", "会员已注销"),

    ERROR_QUERYPOINTTYPE_ILLEGAL("30006", "积分类型不存在或未启用"),

    ERROR_POINT_LACK("30007", "积分不足"),

    ERROR_FROZENPOINT_LACK("30008", "冻结积分不足"),

    ERROR_NOT_FOUND_POINTBATCH("30009", "未找到冻结时使用的积分批次"),

    ERROR_REPEAT_UNFREEZE("30010", "该来源单据已解冻，不能重复解冻"),

    ERROR_NOT_FOUND_FREEZEDETAIL("30011", "未找到该来源单据的积分冻结明细"),

    ERROR_UNFREEZE_POINTTYPE("30012", "解冻的积分类型与冻结的积分类型不一致"),

    ERROR_POINT_REQUIRED("30013", "积分类型及数量不能为空"),

    ERROR_POINTQTYLESSONE("30014", "积分数量不能小于1"),

    ERROR_POINTBIZTYPID_REQUIRED("30015", "积分业务类型不能为空"),

    ERROR_ORGID_REQUIRED("30016", "组织id不能为空"),

    ERROR_SRCNO_REQUIRED("30017", "来源单据编号不能为空"),

    /**
     * Raised when no unexpired batch is left; ERROR_POINTBATCH below is raised when unexpired
     * batches hold less than asked, even though the balance itself would cover it.
     */
    ERROR_POINTBATCH_EXIST("30018", "不存在可用的积分批次"),

    ERROR_POINTBATCH("30019", "可用积分批次数量不足"),

    ERROR_REPEAT_FREEZE("30020", "该来源单据已冻结积分，不能重复冻结");

    private final String code;

    private final String message;

    PointRightsResultEnum(String code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
