/*
 * Saves two cross transaction type records numbered CTT7-0 and CTT7-1, then opens the
 * bei_crosstrantype list. It checks that the CrossTranTypeList plugin is attached and that both
 * saved rows appear. It also checks that selecting the second row moves both the focus and the
 * bill list's current row to that record.
 */
package kd.tmc.bei.formplugin.crosstrantype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The cross-check transaction type list shows the saved types. */
class CrossTranTypeListTest {

    @Test
    void ctt7() {
        DynamicObject[] types = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            types[i] = new DynamicObject(EntityMetadataCache.getDataEntityType("bei_crosstrantype"));
            types[i].set("number", "CTT7-" + i);
            types[i].set("name", "type " + i);
        }
        SaveServiceHelper.save(types);
        ListView list = FormRuntime.openList("bei_crosstrantype");
        assertNotNull(list.getPlugin(CrossTranTypeList.class));
        // Rows are kept only if they carry the CTT7- prefix and are then sorted, so rows from
        // other tests and the list's own ordering cannot change the comparison.
        List<String> numbers = list.getRows().stream().map(r -> r.getString("number"))
                .filter(n -> n.startsWith("CTT7-")).sorted().collect(Collectors.toList());
        assertEquals(List.of("CTT7-0", "CTT7-1"), numbers);
        // The row index is found by number, because the position of CTT7-1 in the list is not
        // fixed.
        list.selectRows(list.getRows().indexOf(list.getRows().stream()
                .filter(r -> "CTT7-1".equals(r.getString("number"))).findFirst().get()));
        assertEquals(types[1].getPkValue(), list.getFocusRowPkId());
        assertEquals("CTT7-1", list.getBillList().getCurrentSelectedRowInfo().getNumber());
    }
}
