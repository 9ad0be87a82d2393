/*
 * Tests the plugin on the application parameter form by opening the form in the in-memory form
 * runtime and reading back each operation's cancel flag and message, the shown forms, and the
 * notifications. The donothing helper puts a syncParams map into the paramvalid option of a
 * donothing call, so each case can try one parameter combination. The cases check four behaviours:
 * a refused sync of a sensitive parameter, a password-format rule, opening the change bill list,
 * and the reset of a sensitive field with a tip to the parent view.
 */
package kd.tmc.bei.formplugin.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** AppParameterPlugin on the application parameter form bei_appparameter. */
class AppParameterTest {

    /**
     * The syncParams text is pasted raw into the JSON, so it must itself be a JSON object: "{}"
     * gives {"itemKey":"syncparams","paramConfig":{"syncParams":{}}}. The operation returned is
     * the last one the view recorded, which is the one this call just made.
     */
    private static FormView.Operation donothing(FormView view, String syncParams) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("paramvalid", "{\"itemKey\":\"syncparams\",\"paramConfig\":{\"syncParams\":" + syncParams + "}}");
        view.invokeOperation("donothing", option);
        return view.getOperations().get(view.getOperations().size() - 1);
    }

    @Test
    void par1() {
        FormView view = FormRuntime.open("bei_appparameter");
        assertNotNull(view.getPlugin(AppParameterPlugin.class));
        FormView.Operation blocked = donothing(view, "{\"bei009\":false,\"bei001\":true}");
        assertTrue(blocked.cancelled);
        assertEquals("付款状态变更控制参数，不允许同步下级操作，请通过流程审批方式处理。", blocked.cancelMessage);
        FormView.Operation allowed = donothing(view, "{\"bei001\":true}");
        assertFalse(allowed.cancelled);
        assertTrue(allowed.result.isSuccess());
    }

    @Test
    void par2() {
        FormView view = FormRuntime.open("bei_appparameter");
        view.getModel().setValue("bei017", true);
        view.getModel().setValue("bei018", true);
        // Only bei017 and bei018 are set here, and the check still cancels; after bei020 is also
        // set, the same empty sync passes.
        FormView.Operation blocked = donothing(view, "{}");
        assertTrue(blocked.cancelled);
        assertEquals("提交银企的密码，密码必须包含格式最少选择2项。", blocked.cancelMessage);
        view.getModel().setValue("bei020", true);
        assertFalse(donothing(view, "{}").cancelled);
    }

    @Test
    void par3() {
        FormView view = FormRuntime.open("bei_appparameter");
        view.invokeOperation("showchangebill");
        ListShowParameter shown = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("bd_sensitiveparam_change", shown.getBillFormId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        // Besides the list parameter, the opened list must also be registered as the first child
        // view.
        assertEquals("bd_sensitiveparam_change", ((ListView) view.getChildViews().get(0)).getEntityId());
    }

    @Test
    void par4() {
        // The form is opened as a child of a blank home view so that notifications and form
        // actions sent to the parent can be read from home.
        FormView home = FormRuntime.open(new FormShowParameter());
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bei_appparameter");
        home.showForm(parameter);
        FormView view = home.getChildViews().get(0);
        view.getModel().setValue("bei014", true);
        // Setting bei014 is expected to be undone at once, leaving FALSE, with a tip notification
        // raised on the home view.
        assertEquals(Boolean.FALSE, view.getModel().getValue("bei014"));
        assertEquals("tip: 敏感参数修改需走敏感参数变更流程。", home.getNotifications().get(0).toString());
        assertTrue(view.getSentFormActions().contains(home));
        // bei018 keeps its new value and adds no second notification, so the reset applies to
        // bei014 here but not to bei018.
        view.getModel().setValue("bei018", true);
        assertEquals(Boolean.TRUE, view.getModel().getValue("bei018"));
        assertEquals(1, home.getNotifications().size());
    }
}
