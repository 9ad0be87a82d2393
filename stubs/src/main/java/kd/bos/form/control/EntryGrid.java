// Host platform stand-in: an entry grid control.
package kd.bos.form.control;

public class EntryGrid extends Control {
    private EntryGridSetRowDataConfig setRowDataConfig;

    public EntryGridSetRowDataConfig getSetRowDataConfig() {
        return setRowDataConfig;
    }

    public void setSetRowDataConfig(EntryGridSetRowDataConfig setRowDataConfig) {
        this.setRowDataConfig = setRowDataConfig;
    }
}
