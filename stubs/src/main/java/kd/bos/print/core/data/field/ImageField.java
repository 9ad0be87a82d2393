// Host platform stand-in: an image (path) of a print data row.
package kd.bos.print.core.data.field;

public class ImageField extends Field {
    public ImageField(String path) {
        super(path);
    }
}
