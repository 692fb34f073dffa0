/*
 * Timer task that aborts ApiHelper.notifyFetcher when the notice request outlasts its timeout.
 */
import java.util.TimerTask;

final class NotifyTimeoutTask extends TimerTask {

    NotifyTimeoutTask(NotifyTask task){

    }

	public final void run() {
		if (ApiHelper.notifyFetcher != null){
			ApiHelper.notifyFetcher.abort();
		}
	}
}
