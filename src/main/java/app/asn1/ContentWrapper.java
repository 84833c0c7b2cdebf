/*
 * Models an ASN.1 sequence of exactly two elements: a header OptionalPairSeq followed by a bit
 * string that holds the content. It can be read from an existing sequence or built from a header
 * plus either an encodable or raw bytes. toASN1Primitive writes the two back as a DER sequence in
 * the same order. contentAsPrimitive parses the bit string's bytes as a nested ASN.1 object.
 */
package app.asn1;

import encoding.BitString;
import encoding.DerSequence;
import encoding.Encodable;
import encoding.EncodableObject;
import encoding.EncodableVector;
import encoding.Primitive;
import encoding.Sequence;

import java.io.IOException;
import java.util.Enumeration;

public class ContentWrapper extends EncodableObject {
    private BitString content;
    private OptionalPairSeq header;

    public ContentWrapper(Sequence sequence) {
        // Any size other than two is rejected, and the read order, header then content, must match
        // the order written in toASN1Primitive.
        if (sequence.size() != 2) {
            throw new IllegalArgumentException("Bad sequence size: " + sequence.size());
        }
        Enumeration objects = sequence.getObjects();
        header = OptionalPairSeq.getInstance(objects.nextElement());
        content = BitString.getInstance(objects.nextElement());
    }

    /**
     * The encodable is stored wrapped in a bit string, and an IOException from that wrapping
     * propagates to the caller.
     */
    public ContentWrapper(OptionalPairSeq optionalPairSeq, Encodable encodable) throws IOException {
        content = new BitString(encodable);
        header = optionalPairSeq;
    }

    public ContentWrapper(OptionalPairSeq optionalPairSeq, byte[] bArr) {
        content = new BitString(bArr);
        header = optionalPairSeq;
    }

    /**
     * Returns the argument as is when it is already a ContentWrapper and null for null; any other
     * object is coerced to a Sequence and parsed.
     */
    public static ContentWrapper getInstance(Object obj) {
        if (obj instanceof ContentWrapper) {
            return (ContentWrapper) obj;
        }
        if (obj != null) {
            return new ContentWrapper(Sequence.getInstance(obj));
        }
        return null;
    }

    @Override
    public Primitive toASN1Primitive() {
        EncodableVector vector = new EncodableVector(2);
        vector.add(header);
        vector.add(content);
        return new DerSequence(vector);
    }

    public OptionalPairSeq getHeader() {
        return header;
    }

    public BitString getContent() {
        return content;
    }

    /**
     * Parses the stored bytes again on each call and throws IOException if they are not valid
     * ASN.1.
     */
    public Primitive contentAsPrimitive() throws IOException {
        return Primitive.fromByteArray(content.getBytes());
    }
}
