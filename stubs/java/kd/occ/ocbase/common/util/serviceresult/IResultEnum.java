package kd.occ.ocbase.common.util.serviceresult;

/**
 * Stand-in for the common-utilities app (ocbase): the code-and-message type of the result enums.
 */
public interface IResultEnum {

    /**
     * 结果码
     */
    String getCode();

    /**
     * 结果信息
     */
    String getMessage();
}
