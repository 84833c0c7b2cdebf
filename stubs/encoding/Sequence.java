// Stands in for the shrunk name of Bouncy Castle's ASN1Sequence: holds one and hands on to it.
package encoding;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;

public class Sequence extends Primitive {

    Sequence(ASN1Sequence value) {
        super(value);
    }

    public static Sequence getInstance(Object obj) {
        return obj instanceof Sequence ? (Sequence) obj
                : obj == null ? null : new Sequence(ASN1Sequence.getInstance(unwrap(obj)));
    }

    public int size() {
        return ((ASN1Sequence) value).size();
    }

    /**
     * Gives a fresh plain Primitive, never a subtype; Bouncy Castle returns the stored element
     * itself.
     */
    public Encodable getObjectAt(int index) {
        return new Primitive(((ASN1Sequence) value).getObjectAt(index).toASN1Primitive());
    }

    public Enumeration getObjects() {
        Vector<Encodable> objects = new Vector<>();
        for (ASN1Encodable element : ((ASN1Sequence) value).toArray()) {
            objects.add(new Primitive(element.toASN1Primitive()));
        }
        return objects.elements();
    }
}
