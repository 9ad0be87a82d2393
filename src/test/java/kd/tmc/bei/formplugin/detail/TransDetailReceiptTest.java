/*
 * Stores two electronic receipts, one with a one-page PDF under a temporary file root and one
 * without a file, plus a company and a transaction detail of that company. It then registers a
 * handler for bei_transdetail.receipt that answers with the two receipt ids joined by a semicolon.
 * Selecting the detail on the link list and invoking receipt must succeed for that detail. It must
 * also open the URL of the receipt whose file exists and show a tip naming the one without. The
 * handler is removed in a finally block so it cannot affect later tests.
 */
package kd.tmc.bei.formplugin.detail;

import static kd.tmc.bei.formplugin.TestData.store;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.bei.formplugin.elec.ElecReceiptTest;

/** On the link list, the `receipt` operation answers with receipt ids, which opens those receipts. */
class TransDetailReceiptTest {
    @TempDir
    Path root;

    @Test
    void receiptOpensReceiptsOfItsMessage() throws Exception {
        // Set before any receipt is stored or the list opened; the expected URL shows that
        // uploadfilename tdl/r1.pdf is resolved against this root.
        System.setProperty("kd.file.root", root.toString());
        Files.createDirectories(root.resolve("tdl"));
        ElecReceiptTest.pdf(root.resolve("tdl/r1.pdf"), 1);
        DynamicObject withFile = store("bei_elecreceipt", "billno", "T1", "fileflag", true, "uploadfilename", "tdl/r1.pdf");
        DynamicObject withoutFile = store("bei_elecreceipt", "billno", "T2", "fileflag", false);
        Object company = store("bos_org", "name", "TDL3").getPkValue();
        Object detail = store("bei_transdetail", "billno", "TDL3", "company", company).getPkValue();
        // The server's receipt operation answers with the ids of the selected details' receipts.
        OperationServiceHelper.SERVICES.put("bei_transdetail.receipt", r -> r.setMessage(withFile.getPkValue() + ";" + withoutFile.getPkValue()));
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bei_transdetail_linkquery");
        parameter.setCustomParam("company.id", Arrays.asList(company));
        // The account filter gets an empty list, so only the company and date narrow the rows.
        parameter.setCustomParam("accountbank.id", Collections.emptyList());
        parameter.setCustomParam("bizdate", "today");
        ListView view = (ListView) FormRuntime.open(parameter);
        List<Object> pks = view.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        // The row index is looked up by primary key because the list may also hold details stored
        // by other tests.
        view.selectRows(pks.indexOf(detail));
        try {
            assertEquals(Arrays.asList(detail), view.invokeOperation("receipt").getSuccessPkIds());
        } finally {
            OperationServiceHelper.SERVICES.remove("bei_transdetail.receipt");
        }
        assertEquals(Arrays.asList(root.resolve("tdl/r1.pdf").toUri().toString()), view.getClientActions().stream()
                .filter(a -> "openUrl".equals(a.getKey())).map(Map.Entry::getValue).map(p -> p.get("url")).collect(Collectors.toList()));
        assertEquals("tip: 单据编号T2 无银行回单文件可查看。", view.getNotifications().get(0).toString());
    }
}
