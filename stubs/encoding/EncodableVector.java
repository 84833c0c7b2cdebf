// Stands in for the shrunk name of Bouncy Castle's ASN1EncodableVector: holds one and hands on to it.
package encoding;

import org.bouncycastle.asn1.ASN1EncodableVector;

public class EncodableVector {
    final ASN1EncodableVector value;

    public EncodableVector(int capacity) {
        value = new ASN1EncodableVector(capacity);
    }

    public void add(Encodable element) {
        value.add(element.toASN1Primitive().value);
    }
}
