// Example of the host's part: stores two records, opens the cross-check transaction type list and the application parameter form with their plug-ins, does user actions and prints what the views show;
// then, as the signing framework, repays two stored failed payment bills with RepaySignExecutor and prints the clones.
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.formplugin.sign.RepaySignExecutor;

/**
 * Runs the host side end to end against the platform runtime: seed data, list, parameter form,
 * then the signing flow, each step reading what the previous one stored.
 */
public class OpenForm {
    public static void main(String[] args) {
        // The current user is set before any save or form, so any code that reads the request
        // context's user id sees user 1.
        RequestContext.get().setCurrUserId(1L);
        DynamicObject[] types = new DynamicObject[2];
        // Each pass builds one record, e.g. i = 0 gives number "CT-00" + 1 = "CT-001" and the name
        // Domestic transfer.
        for (int i = 0; i < types.length; i++) {
            types[i] = new DynamicObject(EntityMetadataCache.getDataEntityType("bei_crosstrantype"));
            types[i].set("number", "CT-00" + (i + 1));
            types[i].set("name", i == 0 ? "Domestic transfer" : "Cross-border transfer");
        }
        // Saving comes before the list is opened, so the list rows below include both records.
        SaveServiceHelper.save(types);

        ListView list = FormRuntime.openList("bei_crosstrantype");
        System.out.println("List bei_crosstrantype, plug-ins " + list.getPlugins());
        for (DynamicObject row : list.getRows()) {
            System.out.println("  row " + row.getPkValue() + "  " + row.getString("number") + "  " + row.getString("name"));
        }
        // Selects the row at index 1 and then reads the number that the bill list reports as its
        // current selection.
        list.selectRows(1);
        System.out.println("  selected: " + list.getBillList().getCurrentSelectedRowInfo().getNumber());

        // A home view opened with an empty parameter acts as the parent, so the parameter form
        // shown from it is its first child view, read with get(0).
        FormView home = FormRuntime.open(new FormShowParameter());
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bei_appparameter");
        home.showForm(parameter);
        FormView param = home.getChildViews().get(0);
        System.out.println("Form bei_appparameter, plug-ins " + param.getPlugins());
        // Ticking bei003 and then reading the value and the parent's notifications shows how the
        // form's plug-ins reacted to the change.
        param.getModel().setValue("bei003", true);
        System.out.println("  user ticks bei003 -> bei003 = " + param.getModel().getValue("bei003")
                + ", parent view shows " + home.getNotifications());
        param.getModel().setValue("bei017", true);
        param.getModel().setValue("bei018", true);
        // The save attempt goes through the donothing operation, and the first recorded operation
        // carries the cancel flag and message that the plug-ins set.
        param.invokeOperation("donothing");
        FormView.Operation op = param.getOperations().get(0);
        System.out.println("  user saves with bei017 and only bei018 -> cancelled " + op.cancelled + ": " + op.cancelMessage);

        DynamicObject[] bills = new DynamicObject[2];
        // Each bill gets billno PAY-001 or PAY-002 and the billstatus and bankpaystate values that
        // the repay run starts from.
        for (int i = 0; i < bills.length; i++) {
            bills[i] = new DynamicObject(EntityMetadataCache.getDataEntityType("bei_bankpaybill"));
            bills[i].set("billno", "PAY-00" + (i + 1));
            bills[i].set("billstatus", "C");
            bills[i].set("bankpaystate", "TF");
        }
        SaveServiceHelper.save(bills);
        // Both bills are handed in, but only the primary key of bills[0] (PAY-001) is in the
        // second list.
        RepaySignExecutor executor = new RepaySignExecutor(Arrays.asList(bills), "bei_bankpaybill",
                Collections.singletonList(bills[0].getPkValue()), false);
        System.out.println("Repay of failed bei_bankpaybill PAY-001, PAY-002 (commit to bank for PAY-001)");
        // prepareSignData returns the ids of the clones, which the later steps load.
        List<Object> cloneIds = executor.prepareSignData();
        // The commitbe handler must be registered before doSignOperateSuccess runs so that the
        // commit call on the clone prints.
        OperationServiceHelper.SERVICES.put("bei_bankpaybill.commitbe", r -> System.out.println("  commitbe on clone " + r.getSuccessPkIds()));
        // Only the pk ids that the sign operation reports as successful are passed on to
        // doSignOperateSuccess.
        executor.doSignOperateSuccess(executor.doSignOperation(cloneIds, OperateOption.create()).getSuccessPkIds());
        for (Object id : cloneIds) {
            // Each clone is loaded, and then its source is loaded through lastsourcebillid so both
            // statuses print side by side.
            DynamicObject clone = BusinessDataServiceHelper.loadSingle(id, "bei_bankpaybill");
            System.out.println("  clone " + id + " " + clone.getString("billno") + "  billstatus " + clone.getString("billstatus")
                    + ", source billstatus "
                    + BusinessDataServiceHelper.loadSingle(clone.get("lastsourcebillid"), "bei_bankpaybill").getString("billstatus"));
        }
    }
}
