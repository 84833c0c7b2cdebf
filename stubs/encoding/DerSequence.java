// Stands in for the shrunk name of Bouncy Castle's DERSequence: holds one and hands on to it.
package encoding;

import org.bouncycastle.asn1.DERSequence;

public class DerSequence extends Sequence {

    public DerSequence(EncodableVector vector) {
        super(new DERSequence(vector.value));
    }
}
