package kd.bos.entity.operate.result;

/**
 * Stand-in for the platform's result of an operation: the message that the operation leaves.
 */
public class OperationResult {

    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
