package kd.bos.form.events;

import kd.bos.entity.operate.result.OperationResult;

/**
 * Stand-in for the platform's event after a form operation: its key and its result.
 */
public class AfterDoOperationEventArgs {

    private final String operateKey;

    private final OperationResult operationResult;

    public AfterDoOperationEventArgs(String operateKey, OperationResult operationResult) {
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
