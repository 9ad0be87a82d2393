// Host platform stand-in: the list control of a list view (selected rows, focused row, entity).
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow focusRow;

    public String getEntityId() {
        return ((ListView) getView()).getEntityId();
    }

    public String getBillFormId() {
        return ((ListView) getView()).getBillFormId();
    }

    public Object getFocusRowPkId() {
        return focusRow == null ? null : focusRow.getPrimaryKeyValue();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focusRow;
    }

    public void setFocusRow(ListSelectedRow focusRow) {
        this.focusRow = focusRow;
    }

    /** A copy of the selected rows. */
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(selectedRows);
        return rows;
    }

    /**
     * Rows are selected only through this call, which copies them in; on the platform the
     * selection comes from the user's picks in the list.
     */
    public void setSelectedRows(ListSelectedRowCollection rows) {
        selectedRows.clear();
        selectedRows.addAll(rows);
    }

    public void clearSelection() {
        selectedRows.clear();
    }

    public void refresh() {
        ((ListView) getView()).refresh();
    }
}
