/**
 * 回调接口
 */
public interface Callback {
    /**
     * Sole method of the interface; implementers receive a MenuItem and return nothing.
     */
    void onComplete(final MenuItem item);
}
