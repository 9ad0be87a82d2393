// Replacement of the maker's shared library: OFD to PDF conversion.
package kd.tmc.fbp.common.ofd;

public class OfdConvertUtil {

    public static byte[] convertToPdfNew(byte[] ofd) {
        throw new UnsupportedOperationException("OFD conversion is not available yet");
    }
}
