package kd.occ.ocbase.common.util.serviceresult;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * Stand-in for the common-utilities app (ocbase): builds business exceptions from result enums.
 */
public class ServiceResultUtil {

    /**
     * 根据结果枚举创建业务异常
     *
     * @param resultEnum 结果枚举
     * @return 业务异常，错误码和信息取自枚举
     */
    public static KDBizException getKDBizExceptionByEnum(IResultEnum resultEnum) {
        return new KDBizException(new ErrorCode(resultEnum.getCode(), resultEnum.getMessage()));
    }
}
