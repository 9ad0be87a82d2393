package kd.tmc.bei.formplugin.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.list.ListView;
import kd.tmc.bei.formplugin.elec.ElecReceiptJobsTest;

/** TDL-3: the `receipt` operation's answer (receipt ids in its message) opens those receipts. */
class TransDetailReceiptTest {
    @TempDir
    Path root;

    @Test
    void tdl3_receiptOpensReceiptsOfItsMessage() throws Exception {
        System.setProperty("kd.file.root", root.toString());
        Files.createDirectories(root.resolve("tdl"));
        ElecReceiptJobsTest.pdf(root.resolve("tdl/r1.pdf"), 1);
        DynamicObject withFile = ElecReceiptJobsTest.store("bei_elecreceipt", "billno", "T1", "fileflag", true, "uploadfilename", "tdl/r1.pdf");
        DynamicObject withoutFile = ElecReceiptJobsTest.store("bei_elecreceipt", "billno", "T2", "fileflag", false);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bei_transdetail_linkquery");
        parameter.setCustomParam("company.id", Arrays.asList(1L));
        parameter.setCustomParam("accountbank.id", Collections.emptyList());
        parameter.setCustomParam("bizdate", "today");
        ListView view = (ListView) FormRuntime.open(parameter);
        // The operation runs in the server's operation service, which answers with the receipt ids; the host
        // then hands its result to the list's plug-ins.
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        result.setMessage(withFile.getPkValue() + ";" + withoutFile.getPkValue());
        view.getPlugin(TransDetailHyperlinkList.class).afterDoOperation(
                new AfterDoOperationEventArgs(new FormOperate("receipt", OperateOption.create()), "receipt", result));
        assertEquals(Arrays.asList(root.resolve("tdl/r1.pdf").toUri().toString()), view.getClientActions().stream()
                .filter(a -> "openUrl".equals(a.getKey())).map(Map.Entry::getValue).map(p -> p.get("url")).collect(Collectors.toList()));
        assertEquals("tip: 单据编号T2 无银行回单文件可查看。", view.getNotifications().get(0).toString());
    }
}
