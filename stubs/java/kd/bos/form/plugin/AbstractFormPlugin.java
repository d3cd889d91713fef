package kd.bos.form.plugin;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.AbstractFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;

/**
 * Stand-in for the platform's base of form plug-ins: the view it is registered on, and the events.
 */
public class AbstractFormPlugin {

    private AbstractFormView view;

    public void setView(AbstractFormView view) {
        this.view = view;
    }

    public AbstractFormView getView() {
        return view;
    }

    public AbstractFormDataModel getModel() {
        return view.getModel();
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }
}
