// Host platform stand-in: row editing settings of an entry grid (whether the grid is disabled).
package kd.bos.form.control;

public class EntryGridSetRowDataConfig {
    private boolean disabled;

    public void setAddRowDisabled(boolean addRowDisabled) {
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
