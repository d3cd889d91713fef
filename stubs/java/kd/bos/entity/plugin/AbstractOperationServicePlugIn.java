package kd.bos.entity.plugin;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * Stand-in for the platform's base of operation plug-ins: the host hands in the operation's result, then
 * raises the events.
 */
public abstract class AbstractOperationServicePlugIn {

    protected OperationResult operationResult;

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
