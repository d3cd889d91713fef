package kd.bos.exception;

/**
 * Stand-in for the platform's business exception: an error the user is meant to see, with its code.
 */
public class KDBizException extends RuntimeException {

    /**
     * Code of an exception raised with a message only.
     */
    public static final String DEFAULT_CODE = "error";

    private final ErrorCode errorCode;

    public KDBizException(String message) {
        this(new ErrorCode(DEFAULT_CODE, message));
    }

    public KDBizException(ErrorCode errorCode) {
        super(errorCode.getMessage());
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * The message shown to the user for this exception.
     */
    public String getStackTraceMessage() {
        return getMessage();
    }
}
