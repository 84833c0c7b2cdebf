/*
 * Models an ASN.1 sequence of an object identifier followed by an optional second element. Parsing
 * accepts one or two elements, and encoding writes the identifier, then the second element only
 * when it is non-null. A one-element sequence therefore comes back out as one element.
 */
package app.asn1;

import encoding.DerSequence;
import encoding.Encodable;
import encoding.EncodableObject;
import encoding.EncodableVector;
import encoding.ObjectIdentifier;
import encoding.Primitive;
import encoding.Sequence;

public class OptionalPairSeq extends EncodableObject {
    private ObjectIdentifier first;
    private Encodable second;

    public OptionalPairSeq(ObjectIdentifier identifier) {
        first = identifier;
    }

    public OptionalPairSeq(ObjectIdentifier identifier, Encodable encodable) {
        first = identifier;
        second = encodable;
    }

    private OptionalPairSeq(Sequence sequence) {
        // Only sizes 1 and 2 pass; with size 1 the second element stays null.
        if (sequence.size() < 1 || sequence.size() > 2) {
            throw new IllegalArgumentException("Bad sequence size: " + sequence.size());
        }
        first = ObjectIdentifier.getInstance(sequence.getObjectAt(0));
        second = sequence.size() == 2 ? sequence.getObjectAt(1) : null;
    }

    /**
     * Returns the argument as is when it is already an OptionalPairSeq and null for null; anything
     * else is coerced to a Sequence and checked by the private constructor.
     */
    public static OptionalPairSeq getInstance(Object obj) {
        if (obj instanceof OptionalPairSeq) {
            return (OptionalPairSeq) obj;
        }
        if (obj != null) {
            return new OptionalPairSeq(Sequence.getInstance(obj));
        }
        return null;
    }

    @Override
    public Primitive toASN1Primitive() {
        // A capacity of two covers the identifier plus the optional element.
        EncodableVector vector = new EncodableVector(2);
        vector.add(first);
        if (second != null) {
            vector.add(second);
        }
        return new DerSequence(vector);
    }

    public ObjectIdentifier getFirst() {
        return first;
    }

    public Encodable getSecond() {
        return second;
    }
}
