// Host platform stand-in: inline size of a shown form; no screen is drawn, so the size is not kept.
package kd.bos.form;

public class StyleCss {
    public void setWidth(String width) {
    }

    public void setHeight(String height) {
    }
}
