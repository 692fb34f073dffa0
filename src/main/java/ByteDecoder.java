/**
 * Turns a saved or downloaded singer picture into image bytes. The files hold the picture as the
 * server sent it, so the bytes are returned unchanged.
 */
public final class ByteDecoder {
    public final byte[] decode(byte[] data) {
        // Returns the same array, not a copy, so changes to it show in the caller's data.
        return data;
    }
}
