package kd.occ.ocbase.common.util.serviceresult;

/**
 * Stand-in for the common-utilities app (ocbase): a service result of code, message and data.
 */
public class MServiceResult<T> {

    /**
     * 结果码
     */
    private String code;

    /**
     * 结果信息
     */
    private String message;

    /**
     * 结果数据
     */
    private T data;

    public MServiceResult() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
