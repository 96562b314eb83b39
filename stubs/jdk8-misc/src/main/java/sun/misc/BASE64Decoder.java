/*
 * Stand-in for sun.misc.BASE64Decoder, which JDK 8 had and Java 17 dropped; it hands on to
 * java.util.Base64's MIME decoder. Needs --patch-module jdk.unsupported=<its classes>.
 */
package sun.misc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

public class BASE64Decoder {

    public byte[] decodeBuffer(String encoded) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(encoded);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public byte[] decodeBuffer(InputStream in) throws IOException {
        return decodeBuffer(new String(in.readAllBytes(), "ISO-8859-1"));
    }
}
