package kd.tmc.fbp.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/** Rules of the shared-library replacement and host services that no job reaches. */
class FbpRulesTest {

    @Test
    void heldLockIsReportedAndFreedOnRelease() {
        MutexServiceHelper.batchRequest(Arrays.asList("901", "902"), "bei_intelpay", "dorule_mutex");
        List<String> ids = Arrays.asList("902", "903");
        List<OperateErrorInfo> errors = new ArrayList<>();
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(ids, "bei_intelpay", "batchWork_bench");
        assertEquals(Collections.singletonList("903"), MutexServiceHelper.getRequestResultList(ids, errors, request));
        assertEquals(902L, errors.get(0).getPkValue());
        MutexServiceHelper.batchRelease(Arrays.asList("901", "902"), "bei_intelpay", "dorule_mutex");
        assertTrue(MutexServiceHelper.batchRequest(Collections.singletonList("902"), "bei_intelpay", "x").get("902"));
    }

    @Test
    void balanceRowWithoutCurrencyCannotBeStored() {
        DynamicObject form = new DynamicObject(EntityMetadataCache.getDataEntityType("bei_balancebatchadd_base"));
        DynamicObjectCollection rows = form.getDynamicObjectCollection("entryentity");
        rows.addNew();
        DynamicObject row = rows.addNew();
        row.set("amount", BigDecimal.TEN);
        row.set("accountbank", new DynamicObject(EntityMetadataCache.getDataEntityType("bd_accountbanks")));
        List<DynamicObject> saveList = new ArrayList<>();
        assertThrows(KDBizException.class, () -> BalanceHelper.handDoBatchSaveBalanceOperation(rows, saveList, new ArrayList<>()));
        assertTrue(saveList.isEmpty());
    }

    @Test
    void failedOperationThrows() {
        DynamicObject form = new DynamicObject(EntityMetadataCache.getDataEntityType("bei_balancebatchadd_base"));
        form.getDynamicObjectCollection("entryentity").addNew();
        DynamicObject[] objs = {form};
        assertThrows(KDBizException.class, () -> TmcOperateServiceHelper.execOperate("save", "bei_balancebatchadd_base", objs,
                OperateOption.create()));
    }

    @Test
    void superUserHoldsAllOrganisations() {
        DynamicObject user = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_user"));
        user.set("issuperuser", true);
        SaveServiceHelper.save(new DynamicObject[]{user});
        assertTrue(PermissionServiceHelper.getAllPermOrgs((Long) user.getPkValue(), "08", "bei", "bei_transdetail", "p").hasAllOrgPerm());
        assertFalse(EmptyUtil.isNoEmpty(0L));
    }

    @Test
    void missingFileReadsAsNotExist(@TempDir Path root) throws IOException {
        System.setProperty("kd.file.root", root.toString());
        assertFalse(FileServiceFactory.getAttachmentFileService()._existsNopm("/receipt/none.pdf"));
        byte[] body = FileServiceFactory.getAttachmentFileService().getInputStream("/receipt/none.pdf").readAllBytes();
        assertEquals("file is not exist", new String(body, StandardCharsets.UTF_8));
    }
}
