package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Stand-in for the platform's form view: the plug-ins registered on a form and the host's run of an
 * operation. What the view shows (notifications and refreshed grids) is printed, and kept for a caller to read.
 */
public class AbstractFormView {

    private final AbstractFormDataModel model;

    private final List<AbstractOperationServicePlugIn> operationPlugIns = new ArrayList<>();

    private final List<AbstractFormPlugin> formPlugins = new ArrayList<>();

    private final List<String> shown = new ArrayList<>();

    public AbstractFormView(AbstractFormDataModel model) {
        this.model = model;
    }

    public AbstractFormDataModel getModel() {
        return model;
    }

    public void addOperationPlugIn(AbstractOperationServicePlugIn plugIn) {
        operationPlugIns.add(plugIn);
    }

    public void addFormPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        formPlugins.add(plugin);
    }

    /**
     * Runs an operation as a button does: the operation plug-ins on the form's data, then each form plug-in's
     * afterDoOperation with the operation's result.
     */
    public OperationResult invokeOperation(String operateKey) {
        OperationResult result = new OperationResult();
        for (AbstractOperationServicePlugIn plugIn : operationPlugIns) {
            plugIn.setOperationResult(result);
            plugIn.beginOperationTransaction(
                    new BeginOperationTransactionArgs(operateKey, new DynamicObject[]{model.getDataEntity()}));
        }
        AfterDoOperationEventArgs args = new AfterDoOperationEventArgs(operateKey, result);
        for (AbstractFormPlugin plugin : formPlugins) {
            plugin.afterDoOperation(args);
        }
        return result;
    }

    public void showTipNotification(String message) {
        show("tip", message);
    }

    public void showErrorNotification(String message) {
        show("error", message);
    }

    public void showSuccessNotification(String message) {
        show("success", message);
    }

    /**
     * Shows the rows of a grid as they now stand in the model.
     */
    public void updateView(String key) {
        StringBuilder grid = new StringBuilder();
        for (DynamicObject row : (DynamicObjectCollection) model.getValue(key)) {
            grid.append(System.lineSeparator()).append("    ").append(row);
        }
        show("grid " + key, grid.toString());
    }

    /**
     * What the view has shown so far, a line each: "[kind] text".
     */
    public List<String> getShown() {
        return shown;
    }

    private void show(String kind, String text) {
        String line = "[" + kind + "] " + text;
        shown.add(line);
        System.out.println(line);
    }
}
