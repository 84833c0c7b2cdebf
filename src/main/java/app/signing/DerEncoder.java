/*
 * Produces DER bytes for a ContentWrapper, first building one from a header and an encodable when
 * given those parts. Any exception during building or encoding is swallowed, and the result is
 * then null.
 */
package app.signing;

import encoding.Encodable;

import app.asn1.ContentWrapper;
import app.asn1.OptionalPairSeq;

public class DerEncoder {

    /**
     * Returns null when building the wrapper fails, so callers must handle a null result as well
     * as bytes.
     */
    public static byte[] encode(OptionalPairSeq optionalPairSeq, Encodable encodable) {
        try {
            return encodeDer(new ContentWrapper(optionalPairSeq, encodable));
        } catch (Exception unused) {
            return null;
        }
    }

    public static byte[] encodeDer(ContentWrapper contentWrapper) {
        try {
            return contentWrapper.getEncoded("DER");
        } catch (Exception unused) {
            return null;
        }
    }
}
