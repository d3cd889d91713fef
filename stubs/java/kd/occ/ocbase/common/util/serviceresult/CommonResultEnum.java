package kd.occ.ocbase.common.util.serviceresult;

/**
 * Stand-in for the common-utilities app (ocbase): common result codes; "0" is success.
 */
public enum CommonResultEnum implements IResultEnum {

    SUCCESS("0", "成功"),

    ERROR_PARAM_EMPTY("10001", "参数不能为空"),

    ERROR_TIME_FORMAT("10002", "时间格式错误，应为yyyy-MM-dd"),

    ERROR_DATE_RANGE("10003", "开始日期不能晚于结束日期"),

    WARN_LOCK_FAIL("10004", "系统繁忙，获取锁失败，请稍后重试");

    private final String code;

    private final String message;

    CommonResultEnum(String code, String message) {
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
