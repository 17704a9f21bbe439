/*
 * Immutable holder pairing response bytes with a numeric response code and a flag marking whether
 * the data is complete.
 */
package R;

public final class ByteArrayResult {
    public final boolean complete;
    public final byte[] data;
    public final int responseCode;

    public ByteArrayResult(byte[] data, int responseCode, boolean complete) {
        this.responseCode = responseCode;
        this.data = data;
        this.complete = complete;
    }
}
