// Stands in for the shrunk name of Bouncy Castle's ASN1Object; encoding is Bouncy Castle's.
package encoding;

import java.io.IOException;

public abstract class EncodableObject implements Encodable {

    @Override
    public abstract Primitive toASN1Primitive();

    /**
     * The encoding named, e.g. "DER", of this object's primitive form.
     */
    public byte[] getEncoded(String encoding) throws IOException {
        return toASN1Primitive().value.getEncoded(encoding);
    }
}
