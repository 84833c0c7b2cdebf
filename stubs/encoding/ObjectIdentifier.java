// Stands in for the shrunk name of Bouncy Castle's ASN1ObjectIdentifier: holds one and hands on to it.
package encoding;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class ObjectIdentifier extends Primitive {

    private ObjectIdentifier(ASN1ObjectIdentifier value) {
        super(value);
    }

    public static ObjectIdentifier getInstance(Object obj) {
        return obj instanceof ObjectIdentifier ? (ObjectIdentifier) obj
                : obj == null ? null : new ObjectIdentifier(ASN1ObjectIdentifier.getInstance(unwrap(obj)));
    }
}
