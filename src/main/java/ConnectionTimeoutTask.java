import java.util.TimerTask;

// 连接超时处理任务
final class ConnectionTimeoutTask extends TimerTask {
    private RingScreen owner;
    
    ConnectionTimeoutTask(RingScreen owner) {
        this.owner = owner;
    }
    
    public final void run() {
        if (RingScreen.getDownloadClient(owner) != null) {
            RingScreen.getDownloadClient(owner).close3();
            RingScreen.setResourceState(owner, -3);
        }
    }
}
