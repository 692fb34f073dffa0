/*
 * Timer task that closes the owner screen's HTTP client connection when it fires, and does nothing
 * if no client is set.
 */
import java.util.TimerTask;

// 超时关闭连接的任务
final class ConnectionCloseTask extends TimerTask {
    private RingBrowserScreen owner;
    
    ConnectionCloseTask(RingBrowserScreen owner) {
        this.owner = owner;
    }
    
    public final void run() {
        if (RingBrowserScreen.getHttpClient(owner) != null) {
            RingBrowserScreen.getHttpClient(owner).disconnect();
        }
    }
}
