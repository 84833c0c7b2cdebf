// Stands in for the shrunk name of Bouncy Castle's DERBitString: holds one and hands on to it.
package encoding;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.DERBitString;

public class BitString extends Primitive {

    private BitString(ASN1BitString value) {
        super(value);
    }

    /**
     * The DER encoding of the object, as the string's bits.
     */
    public BitString(Encodable encodable) throws IOException {
        super(new DERBitString(encodable.toASN1Primitive().value));
    }

    public BitString(byte[] data) {
        super(new DERBitString(data));
    }

    public static BitString getInstance(Object obj) {
        return obj instanceof BitString ? (BitString) obj
                : obj == null ? null : new BitString(ASN1BitString.getInstance(unwrap(obj)));
    }

    public byte[] getBytes() {
        return ((ASN1BitString) value).getBytes();
    }
}
