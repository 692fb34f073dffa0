/*
 * Timer task that aborts ApiHelper.serverFetcher when the server-switch request runs past its
 * timeout.
 */
import java.util.TimerTask;

final class ServerSwitchTimeoutTask extends TimerTask {

    ServerSwitchTimeoutTask(ServerSwitchTask task){

    }

	public final void run() {
		if (ApiHelper.serverFetcher != null){
			ApiHelper.serverFetcher.abort();
		}
	}
}
