// Stands in for the shrunk name of Bouncy Castle's ASN1Encodable; the values live in Bouncy Castle.
package encoding;

public interface Encodable {
    Primitive toASN1Primitive();
}
