package example;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.AbstractFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocric.business.test.TestRIC;
import kd.occ.ocric.business.test.TestRICPlugin;

/**
 * Stand-in for the form host and for a user of the module's test form: puts a few members and point types
 * (and the point-expiry setting) into the store, opens the test form with its two plug-ins, fills it and
 * presses its buttons. The view prints what it shows.
 */
public class TestFormExample {

    public static void main(String[] args) {
        DynamicObject rootOrg = BusinessDataServiceHelper.load("bos_org", "id,name",
                new QFilter("id", "=", OrgUnitServiceHelper.getRootOrgId()).toArray())[0];
        save("ocdbd_pointexpiryparam", "orgid", rootOrg.getPkValue(), "validmonths", 12);
        DynamicObject alice = save("ocdbd_member", "number", "M001", "name", "Alice");
        DynamicObject bob = save("ocdbd_member", "number", "M002", "name", "Bob", "status", "A");
        DynamicObject normal = save("ocdbd_mpointtype", "number", "P01", "name", "消费积分");
        DynamicObject bonus = save("ocdbd_mpointtype", "number", "P02", "name", "奖励积分");
        DynamicObject reward = save("ocdbd_pointbiztype", "number", "B01", "name", "消费送积分");
        DynamicObject channel = save("ocdbd_channel", "number", "C01", "name", "门店");
        DynamicObject currency = save("bd_currency", "number", "CNY", "name", "人民币");
        DynamicObject salesOrder = save("bos_entityobject", "name", "销售订单");

        AbstractFormView view = openForm();
        AbstractFormDataModel model = view.getModel();
        select(model, "bap_memberlist", "memberid", alice);
        select(model, "bap_memberlist", "memberid", bob);
        press(view, "testcreateaccount");

        model.setValue("upsp_member", alice);
        model.setValue("upsp_pointbiztype", reward);
        model.setValue("upsp_orgid", rootOrg);
        model.setValue("upsp_channelid", channel);
        model.setValue("upsp_currencyid", currency);
        model.setValue("upsp_srcbillentityid", salesOrder);
        model.setValue("upsp_transactiontime", new Date());
        model.setValue("upsp_amount", new BigDecimal("199.00"));
        model.setValue("upsp_srcbillid", 1L);
        model.setValue("upsp_comment", "example");
        setPoints(model, normal, 100, bonus, 20);
        updatePoints(view, "A", "D", "SO-001");
        setPoints(model, normal, 30);
        updatePoints(view, "B", "A", "SO-002");
        updatePoints(view, "B", "A", "SO-002");
        updatePoints(view, "A", "B", "SO-002");
        updatePoints(view, "A", "A", "SO-003");
        updatePoints(view, "B", "C", "SO-003");
        setPoints(model, normal, 10, bonus, 5);
        updatePoints(view, "A", "E", "SO-004");
        updatePoints(view, "A", "E", "");

        model.setValue("qpsp_member", alice);
        model.setValue("resultmode", "A");
        press(view, "testquerypoint");
        model.setValue("resultmode", "B");
        select(model, "qpsp_pointtype", "fbasedataid", normal);
        press(view, "testquerypoint");

        model.setValue("qpdp_member", alice);
        model.setValue("qpdp_pointstatus", "1");
        model.setValue("qpdp_pagesize", "5");
        press(view, "testquerypointdetail");

        select(model, "qbpsp_memberidlist", "fbasedataid", alice);
        select(model, "qbpsp_memberidlist", "fbasedataid", bob);
        press(view, "testbatchquerypoint");

        press(view, "clearoverduepoint");
    }

    /**
     * Opens the test form with its plug-ins, its fields at their defaults.
     */
    public static AbstractFormView openForm() {
        AbstractFormDataModel model = new AbstractFormDataModel(new DynamicObject("ocric_testric"));
        model.setValue("parammode", "A");
        model.setValue("resultmode", "A");
        model.setValue("qpdp_pageindex", 0);
        model.setValue("qpdp_pagesize", "10");
        for (String multiSelect : new String[]{"qpsp_pointtype", "qpdp_pointtype", "qbpsp_memberidlist", "qbpsp_pointtype"}) {
            model.getDataEntity().getDynamicObjectCollection(multiSelect);
        }
        AbstractFormView view = new AbstractFormView(model);
        view.addOperationPlugIn(new TestRIC());
        view.addFormPlugin(new TestRICPlugin());
        return view;
    }

    /**
     * Adds a chosen row to an entry or a multi-select field.
     */
    public static void select(AbstractFormDataModel model, String field, String refField, DynamicObject chosen) {
        model.getDataEntity().getDynamicObjectCollection(field).addNew().set(refField, chosen);
    }

    public static DynamicObject save(String entityName, Object... fieldsAndValues) {
        DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject(entityName);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            dataEntity.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
        return dataEntity;
    }

    private static void setPoints(AbstractFormDataModel model, Object... typesAndQtys) {
        model.deleteEntryData("upsp_pointentry");
        for (int i = 0; i < typesAndQtys.length; i += 2) {
            DynamicObject row = model.getDataEntity().getDynamicObjectCollection("upsp_pointentry").addNew();
            row.set("upsp_pointtype", typesAndQtys[i]);
            row.set("upsp_pointqty", typesAndQtys[i + 1]);
        }
    }

    private static void updatePoints(AbstractFormView view, String paramMode, String bizInterface, String srcNo) {
        view.getModel().setValue("parammode", paramMode);
        view.getModel().setValue("upsp_bizinterface", bizInterface);
        view.getModel().setValue("upsp_srcno", srcNo);
        System.out.println("-- interface " + bizInterface + ", source bill number '" + srcNo + "'");
        press(view, "testupdatepointsaving");
    }

    private static void press(AbstractFormView view, String operateKey) {
        System.out.println("== " + operateKey + " (param mode " + view.getModel().getValue("parammode")
                + ", result mode " + view.getModel().getValue("resultmode") + ")");
        view.invokeOperation(operateKey);
    }
}
