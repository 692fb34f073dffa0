/*
 * Asks the server, on a background thread, which hosts to use and whether an update exists. It
 * signs and lowercases a query the same way as the notice request and opens it through
 * ApiHelper.serverFetcher under a 30-second ServerSwitchTimeoutTask. ServerResponseParser reads
 * the reply, and the reply's IdUser, image host and KrcHost are stored in ApiHelper before its
 * code is handled.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

final class ServerSwitchTask implements Runnable {

    private final int version;

    ServerSwitchTask(int version)
    {
        this.version = version;
    }

  public final void run()
  {
      Md5Hasher hashMachine = new Md5Hasher();
      String userId = ApiHelper.readUserInfo(0);
      try{
              // Same extraction as the notice request; on failure userId keeps the raw value.
              userId = userId.substring(4, (userId.indexOf("&D=")));
      }catch(Exception e) {

      }

      // version and 12 join as text, so version 5 adds "512" to the hashed string.
      String md5HashString = hashMachine.hash("<md5-salt-placeholder>" + userId + ApiHelper.getOemId() + version+ 12 + (ApiHelper.getIdUser() != null ? ApiHelper.getIdUser() : ""));

      String serverUrl = "http://service.example/server.aspx?";

      // Build the request string
      String queryString = "netver=22&model=" + ApiHelper.model + "&userid=" + userId + "&oemid=" + ApiHelper.getOemId() + "&ver=" + version + "&os=" + 12 + (ApiHelper.getIdUser() != null ? "&IdUser=" + ApiHelper.getIdUser() : "") + "&MD5=" + md5HashString;

      StringBuffer fullUrl = new StringBuffer(serverUrl).append(queryString);
      String signedUrl = fullUrl.toString().toLowerCase();
      new StringBuffer("\u670d\u52a1\u5668\u5207\u6362:").append(signedUrl).toString();

    ServerResponseParser replyParser = new ServerResponseParser();

      try {
    	  Timer timer = new Timer();
          ServerSwitchTimeoutTask timeoutTask = new ServerSwitchTimeoutTask(this);
          // Aborts serverFetcher if the stream has not opened within 30 seconds.
          timer.schedule(timeoutTask, 30000L);

    	  InputStream dataStream = ApiHelper.serverFetcher.openStream(signedUrl, 0L, null, Globals.accessPoint);
              if (dataStream == null) {
                  timer.cancel();
                  MessageBox.show(Globals.messages[15]);
                  return;
              }
          // The timeout guards the connection only; it ends with the request so it aborts no later one.
          timer.cancel();

          replyParser.parse(dataStream);
          dataStream.close();

          XmlServerResult serverResult = replyParser.getResult();
          if (serverResult == null)
          {
              return;
          }

          ApiHelper.setIdUser(serverResult.getIdUser());
          ApiHelper.setImgHost(serverResult.getImgHost());
          ApiHelper.setKrcHost(serverResult.getKrcHost());

          switch(serverResult.getCode())
          {
              // Code 100 stores the update notice text, marks it notified and opens popup preset
              // 17.
              case 100:
                  Globals.updateNotified = true;
                  Globals.updateText = serverResult.getNotice();
                  Globals.popups.showPreset(17);
                  return;

              case 0:
                  return;

              default:
                  MessageBox.show(serverResult.getMessage());
                  break;
          }
      } catch (IOException e) {
          return;
      } catch (SecurityException securityError) {
          return;
      }

      return;
  }



}
