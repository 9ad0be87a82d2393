package kd.bos.servicehelper.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

/** Must-input fields checked by the save operation. */
class OperationServiceHelperTest {
    @Test
    void saveWithEmptyMustInputFails() {
        DynamicObject form = new DynamicObject(EntityMetadataCache.getDataEntityType("bei_balancebatchadd_base"));
        DynamicObjectCollection rows = form.getDynamicObjectCollection("entryentity");
        rows.addNew().set("amount", null);
        rows.addNew().set("amount", new BigDecimal("12.5"));
        rows.addNew();

        OperationResult result = OperationServiceHelper.executeOperate("save", "bei_balancebatchadd_base",
                new DynamicObject[] {form}, OperateOption.create());

        assertFalse(result.isSuccess());
        List<OperateErrorInfo> errors = result.getValidateResult().getValidateErrors().get(0).getAllErrorInfo();
        assertEquals(2, errors.size());
        assertTrue(errors.get(1).getMessage().contains("3"));
        assertEquals(2, result.getAllErrorOrValidateInfo().size());
        assertTrue(result.getSuccessPkIds().isEmpty());

        rows.get(0).set("amount", BigDecimal.ONE);
        rows.get(2).set("amount", BigDecimal.TEN);
        assertTrue(OperationServiceHelper.executeOperate("save", "bei_balancebatchadd_base",
                new DynamicObject[] {form}, OperateOption.create()).isSuccess());
    }
}
