// Host platform stand-in: row editing settings of an entry grid.
package kd.bos.form.control;

public class EntryGridSetRowDataConfig {
    private boolean addRowDisabled;
    private boolean disabled;

    public boolean isAddRowDisabled() {
        return addRowDisabled;
    }

    public void setAddRowDisabled(boolean addRowDisabled) {
        this.addRowDisabled = addRowDisabled;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
