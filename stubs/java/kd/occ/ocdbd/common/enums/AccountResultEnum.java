package kd.occ.ocdbd.common.enums;

import kd.occ.ocbase.common.util.serviceresult.IResultEnum;

/**
 * Stand-in for the master-data app (ocdbd): result codes of the member account checks.
 */
public enum AccountResultEnum implements IResultEnum {

    ERROR_MAINACCOUNT_NULL("20001", "会员主账户不存在"),

    ERROR_ACCOUNT_SET("20002", "会员账户不是完整的套装账户(主账户和积分账户)"),

    WARN_DISABLED_MAIN_ACCOUNT("20003", "会员主账户已停用"),

    WARN_DISABLED_RIGHTS_ACCOUNT("20004", "会员权益账户已停用");

    private final String code;

    private final String message;

    AccountResultEnum(String code, String message) {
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
