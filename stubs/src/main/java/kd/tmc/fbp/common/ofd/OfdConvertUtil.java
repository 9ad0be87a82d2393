// Replacement of the maker's shared library: OFD to PDF conversion.
package kd.tmc.fbp.common.ofd;

public class OfdConvertUtil {

    /** Not available: every OFD renderer of the OFD library (ofdrw) needs iText, whose AGPL licence rules it out here. */
    public static byte[] convertToPdfNew(byte[] ofd) {
        throw new UnsupportedOperationException("OFD to PDF conversion is not available (the OFD library's renderers need iText)");
    }
}
