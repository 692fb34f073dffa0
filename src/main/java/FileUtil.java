import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileUtil {

  /**
   * Holds the paths found by collectFiles during one findFiles call; it starts empty and findFiles
   * empties it again after copying.
   */
  private Vector files = new Vector(0, 1);

  // 搜索指定路径下为特定后缀名的文件列表 (filters 为 null 时返回全部文件)
  public final String[] findFiles(String path, String[] filters, int recursive){
    // A depth of 1 lists only the entries directly under path; a subdirectory entry (a name ending
    // in '/') is not searched and goes through the same filter check as a file.
    collectFiles(path, filters, 1);

    int count = files.size();
    String[] list = new String[count];

    for (int i = 0; i < count; i++){
      list[i] = (String) files.elementAt(i);
    }

    if (files != null){
      // The vector is cleared only after the copy, so the next search does not see this search's
      // paths.
      files.removeAllElements();
    }

    return list;
  }

  /**
   * Returns an open stream on the file, or null when the path does not exist, is a directory, or
   * opening fails; when size is non-null, size[0] receives the file length cast to int.
   */
  public static InputStream readFile(String uri, int[] size){
    FileConnection conn = null;
    try {
      conn = (FileConnection)Connector.open("file:///" + uri, Connector.READ);

      if (!conn.exists()){ // "文件" + uri + "不存在!"
        conn.close();
      }
      else {
        if (!conn.isDirectory()){
          InputStream is = conn.openInputStream();

          if (size != null){
            size[0] = (int)conn.fileSize();
          }

          // The connection is nulled after closing so that finally does not close it again; the
          // caller owns the returned stream and must close it.
          conn.close();
          conn = null;

          return is;
        }
        else {  // "无法读取目录" + uri
          conn.close();
        }
      }
    }
    catch (Exception ex){
      ex.toString();
    }
    finally {
      try {
        if (conn != null){
          conn.close();
        }
      }
      catch (Exception ex2){}
    }

    return null;
  }

  /**
   * Replaces the whole file with data and creates the file if it is absent; because an existing
   * file is truncated first, null data leaves an empty file.
   */
  public static boolean writeFile(String uri, byte[] data){
    if (uri == null){
      return false;
    }

    boolean result = true;

    FileConnection conn = null;
    try {
      conn = (FileConnection)Connector.open("file:///" + uri, Connector.READ_WRITE);

      if (!conn.exists()){
        conn.create();
      }
      else {
        // Truncating first means a shorter payload leaves no tail of the old bytes, e.g. 3 bytes
        // written over a 10-byte file give a 3-byte file.
        conn.truncate(0);
      }

      OutputStream os = null;
      if (data != null && (os = conn.openOutputStream()) != null){
        os.write(data);
        os.flush();
        os.close();
      }

      conn.close();
    }
    catch (Exception ex){
      result = false;
      ex.toString();
    }
    finally {
      try {
        if (conn != null){
          conn.close();
        }
      }
      catch (Exception ex2){}
    }

    return result;
  }

  /**
   * Writes data starting at offset; a missing file is created and the offset forced to 0, and
   * offset 0 truncates first so that the data becomes the whole file. A positive offset overwrites
   * in place: 3 bytes at offset 4 of a 10-byte file replace bytes 4 to 6, and the length stays 10.
   */
  public static boolean writeFileAt(String uri, long offset, byte[] data){
    boolean result = true;

    FileConnection conn = null;
    try {
      conn = (FileConnection)Connector.open("file:///" + uri, Connector.READ_WRITE);

      if (!conn.exists()){
        conn.create();
        offset = 0;
      }

      if (offset == 0){
        conn.truncate(0);
      }

      OutputStream os = null;
      if (data != null && (os = conn.openOutputStream(offset)) != null){
        os.write(data);
        os.flush();
        os.close();
      }

      conn.close();
    }
    catch (Exception ex){
      ex.toString();
      result = false;
    }
    finally {
      try {
        if (conn != null){
          conn.close();
        }
      }
      catch (Exception ex2){}
    }

    return result;
  }

  /**
   * Appends by opening the stream at the current file size, e.g. at byte 100 for a 100-byte file;
   * a new or empty file is written from 0. Prints the stack trace and returns false on any
   * exception.
   */
  public static boolean appendFile(String uri, byte[] data){
    FileConnection conn = null;
    try {
      long currLength = 0;
      conn = (FileConnection)Connector.open("file:///" + uri, Connector.READ_WRITE);

      if (!conn.exists()){
        conn.create();
      }
      else {
        currLength = conn.fileSize();
      }

      if (currLength == 0){
        conn.truncate(0);
      }

      OutputStream os = null;
      if (data != null && (os = conn.openOutputStream(currLength)) != null){
        os.write(data);
        os.flush();
        os.close();
      }

      conn.close();
    }
    catch (Exception ex){
      ex.printStackTrace();
      return false;
    }
    finally {
      try {
        if (conn != null){
          conn.close();
        }
      }
      catch (Exception ex2){}
    }

    return true;
  }

  /**
   * Returns true both when the path was deleted and when it did not exist; it returns false only
   * when an exception occurs.
   */
  public static boolean deleteFile(String uri){
    FileConnection conn = null;
    try {
      conn = (FileConnection)Connector.open("file:///" + uri, Connector.READ_WRITE);

      if (!conn.exists()){
        //"指定路径" + uri + " 不存在!"
      }
      else {
        conn.delete();
      }

      conn.close();
    }
    catch (Exception ex){
      ex.toString();
      try {
        if (conn != null){
          conn.close();
        }
        return false;
      }
      catch (IOException ioe){
        ioe.printStackTrace();
        return false;
      }
    }
    finally {
      try {
        if (conn != null){
          conn.close();
        }
      }
      catch (Exception ex2){}
    }

    return true;
  }

  /**
   * Opens in the default read-write mode and returns true whether the file already existed or was
   * just created.
   */
  public static boolean createFile(String uri){
    FileConnection conn = null;
    try {
      conn = (FileConnection)Connector.open("file:///" + uri);

      if (!conn.exists()){
        conn.create();
      }

      conn.close();
    }
    catch (Exception ex){
      ex.printStackTrace();
      return false;
    }
    finally {
      try {
        if (conn != null){
          conn.close();
        }
      }
      catch (Exception ex2){}
    }

    return true;
  }

  public static boolean ensureDirectory(String uri){
    return createDirectory(uri);
  }

  /**
   * Returns true when the path already exists or mkdir succeeds; only exists() is checked before
   * mkdir.
   */
  public static boolean createDirectory(String uri){
    FileConnection conn = null;
    try {
      conn = (FileConnection)Connector.open("file:///" + uri);

      if (!conn.exists()){
        conn.mkdir();
      }

      conn.close();
    }
    catch (Exception ex){
      ex.printStackTrace();
      return false;
    }
    finally {
      try {
        if (conn != null){
          conn.close();
        }
      }
      catch (Exception ex2){}
    }

    return true;
  }

  /**
   * Any exception, such as an invalid path, yields false.
   */
  public static boolean fileExists(String uri){
    FileConnection conn = null;

    boolean result = false;
    try {
      conn = (FileConnection)Connector.open("file:///" + uri, Connector.READ);

      result = conn.exists();
      conn.close();
    }
    catch (Exception ex){
      ex.toString();
    }
    finally {
      try {
        if (conn != null){
          conn.close();
        }
      }
      catch (Exception ex2){}
    }

    return result;
  }

  /**
   * levelsLeft is the remaining depth: 0 stops, 1 lists only this level, and each deeper call passes
   * levelsLeft - 1. uri must end with '/' because entry names are appended directly.
   */
  private void collectFiles(String uri, String[] filters, int levelsLeft){
    if (levelsLeft == 0){
      return;
    }

    FileConnection conn = null;
    try {
      conn = (FileConnection)Connector.open("file:///" + uri, Connector.READ);
      if (conn != null && !conn.exists()){
        // "文件" + uri + "不存在!"
        conn.close();

        return;
      }

      // FileConnection.list returns entry names with directories ending in '/', and that suffix
      // drives the recursion test below.
      if (conn != null && conn.isDirectory()){
        Enumeration enum_ = conn.list();
        conn.close();

        while (enum_.hasMoreElements()){
          String filename = (String)enum_.nextElement();

          // Recursion happens only while more than one level remains, e.g. with levelsLeft 2 the
          // entry "music/" is searched as uri + "music/" with levelsLeft 1; at the last level a
          // directory name is filtered like a file.
          if (filename.indexOf('/') != -1 && levelsLeft != 1){// 子目录, 递归搜索
            collectFiles(uri + filename, filters, levelsLeft - 1);
          }
          else {
            if (filters == null){
              files.addElement(uri + filename);
            }
            else {
              // Filters are matched as name suffixes, and the break keeps a name that matches two
              // filters (such as ".mp3" and "3") from being added twice.
              for (int i = 0; i < filters.length; i++){
                if (filename.endsWith(filters[i])){
                  files.addElement(uri + filename);
                  break;
                }
              }
            }
          }
        }
      }

      if (conn != null){
        conn.close();
      }
    }
    catch (Exception ex){
      ex.toString();
    }
    finally {
      try {
        if (conn != null){
          conn.close();
        }
      }
      catch (IOException ioe){
        ioe.printStackTrace();
      }
    }
  }

  /**
   * Probes uri + strName + counter + "." + strExt, with counter 0 written as nothing, until a name
   * is free, and returns the name without path or extension. For example, if song.mp3 and
   * song1.mp3 exist, it returns "song2". An exception ends the probe, and the current counter is
   * used as it stands.
   */
  public static String uniqueFileName(String uri, String strName, String strExt){
    int num = 0;

    try {
      boolean bExists = false;
      // bExists is set once a probed name does not exist, which ends the loop.
      while (!bExists){
        String newName = uri + strName + (num == 0 ? "" : num + "") + "." + strExt;
        FileConnection conn = (FileConnection)Connector.open("file:///" + newName, Connector.READ_WRITE);
        boolean result = conn.exists();
        conn.close();

        if (!result){
          bExists = true;
        }
        else {
          num++;
        }
      }
    }
    catch (Exception ex){}

    return strName + (num == 0 ? "" : num + "");
  }

  /**
   * Builds the target as AppUtils.getParentPath(uri) + newName + "." + ext and returns false if
   * that target exists or the source is missing. An exception shows an alert containing the
   * exception text.
   */
  public static boolean renameFile(String uri, String newName, String ext){
    FileConnection conn = null;
    try {
      // 目标文件检查
      String target = AppUtils.getParentPath(uri) + newName + "." + ext;
      conn = (FileConnection)Connector.open("file:///" + target, Connector.READ_WRITE);

      if (conn.exists()){
        conn.close();
        return false;
      }

      conn.close();

      // 重命名(当前文件检查)
      conn = (FileConnection)Connector.open("file:///" + uri, Connector.READ_WRITE);

      if (!conn.exists()){
        conn.close();
        return false;
      }

      // rename takes only the new name, so the file stays in its current directory.
      conn.rename(newName + "." + ext);
      conn.close();
      return true;
    }
    catch(Exception ex){
      // Shows the exception text to the user in an alert dialog.
      Globals.popups.show(new AlertDialog("提示", ex.toString(), "确定", null, 26));
      
      try { 
        if (conn != null){
          conn.close();
        }
      }
      catch(Exception ex2){}
      
      ex.toString();
    }
    
    return false;
  }

  /**
   * Returns the free bytes reported by availableSize for the file system holding path, or 0 when
   * the path is missing or an exception occurs.
   */
  public static long getAvailableSize(String path){
    long l = 0;
    FileConnection conn = null;
    try {
      conn = (FileConnection)Connector.open("file:///" + path, Connector.READ_WRITE);
      if (!conn.exists()){
        conn.close();
        return 0;
      }

      l = conn.availableSize();
      conn.close();
    }
    catch (Exception ex){
      try {
        if (conn != null){
          conn.close();
        }
      }
      catch (Exception ex2){
      }

      ex.toString();
    }

    return l;
  }
}
