import java.util.TimerTask;

// 超时关闭连接的任务
final class ConnectionCloseTask extends TimerTask {
    private RingScreen owner;
    
    ConnectionCloseTask(RingScreen owner) {
        this.owner = owner;
    }
    
    public final void run() {
        if (RingScreen.getHttpClient(owner) != null) {
            RingScreen.getHttpClient(owner).close3();
        }
    }
}
