// Host platform stand-in: a combo item (caption, value), equal by value and caption text.
package kd.bos.form.field;

import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    private LocaleString caption;
    private String value;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ComboItem)) {
            return false;
        }
        ComboItem other = (ComboItem) o;
        return Objects.equals(value, other.value) && Objects.equals(String.valueOf(caption), String.valueOf(other.caption));
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, String.valueOf(caption));
    }
}
