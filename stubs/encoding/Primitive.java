// Stands in for the shrunk name of Bouncy Castle's ASN1Primitive: holds one and hands on to it.
package encoding;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Primitive;

public class Primitive extends EncodableObject {
    final ASN1Primitive value;

    Primitive(ASN1Primitive value) {
        this.value = value;
    }

    public static Primitive fromByteArray(byte[] data) throws IOException {
        return new Primitive(ASN1Primitive.fromByteArray(data));
    }

    @Override
    public Primitive toASN1Primitive() {
        return this;
    }

    /**
     * The Bouncy Castle object a getInstance argument stands for: ours are unwrapped, others pass.
     */
    static Object unwrap(Object obj) {
        return obj instanceof Encodable ? ((Encodable) obj).toASN1Primitive().value : obj;
    }
}
