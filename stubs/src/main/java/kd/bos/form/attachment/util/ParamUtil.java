// Host platform stand-in: attachment preview settings; the preview type comes from the system property kd.preview.type (default "0": use the URL as is).
package kd.bos.form.attachment.util;

public class ParamUtil {
    public static String getPreviewType() {
        return System.getProperty("kd.preview.type", "0");
    }
}
