/*
 * Timer task that, when it fires, disconnects the owner's download client and sets resource state
 * -3; with no client nothing changes.
 */
import java.util.TimerTask;

// 连接超时处理任务
final class ConnectionTimeoutTask extends TimerTask {
    private RingBrowserScreen owner;
    
    ConnectionTimeoutTask(RingBrowserScreen owner) {
        this.owner = owner;
    }
    
    public final void run() {
        if (RingBrowserScreen.getDownloadClient(owner) != null) {
            RingBrowserScreen.getDownloadClient(owner).disconnect();
            RingBrowserScreen.setResourceState(owner, -3);
        }
    }
}
