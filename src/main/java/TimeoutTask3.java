import java.util.TimerTask;

final class TimeoutTask3 extends TimerTask {

    TimeoutTask3(UpdateChecker updateChecker) {
        
    }

    public final void run() {
        if (ApiHelper.splashLoader != null)
            ApiHelper.splashLoader.abort();
    }
}
