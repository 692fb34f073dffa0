/*
 * Downloads a file in resumable chunks, writing each chunk to the task's file at the task's
 * offset. The order of calls is begin, connect, then readChunk and writeChunk in turn, and finally
 * close. connect asks for the bytes from task.offset onward and sets task.totalSize. Each
 * writeChunk advances task.offset by the bytes it wrote. getProgress reports progress within the
 * current chunk, not within the whole file.
 */
import java.io.IOException;
import java.io.InputStream;

public final class StreamLoader
{
  private HttpFetcher fetcher;
  private InputStream stream;
  private int bytesRead = 0;
  private byte[] buffer;
  private int bufferSize;
  private int totalSize;
  private boolean reading;
  private DownloadJob task;
  private FileUtil fileStore;
  public StreamLoader()
  {
    this.fetcher = new HttpFetcher();
    this.fileStore = new FileUtil();
  }

  public final void begin(DownloadJob download, int reserved)
  {
    close();
    this.task = download;
    // One chunk holds at most this many bytes.
    this.bufferSize = 204800;
  }

  public final void connect(int mode)
  {
    if ((this.task == null) || (this.task.url == null)) {
      return;
    }
    try
    {
      int[] lengthOut;
      // With offset 1000 and a reply length of 5000, totalSize becomes 6000; an unknown length
      // leaves it 0.
      this.stream = this.fetcher.openRangeStream(this.task.url, this.task.offset, lengthOut = new int[1], mode);
      // A Range reply's length is what is left from offset on.
      this.task.totalSize = lengthOut[0] > 0 ? this.task.offset + lengthOut[0] : 0;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  public final int readChunk()
  {
    this.reading = false;
    if (this.stream != null)
    {
      this.reading = true;
      this.bytesRead = 0;
      // The chunk size is the smallest of the bytes left, bufferSize and free memory; with 6000
      // total and offset 1000 it is 5000.
      this.totalSize = (int)Math.min(this.task.totalSize - this.task.offset, this.bufferSize);
      this.totalSize = (int)Math.min(AppUtils.getFreeMemory(), this.totalSize);
      this.buffer = new byte[this.totalSize];
      while (this.bytesRead < this.totalSize)
        try
        {
          int count = this.stream.read(this.buffer, this.bytesRead, this.totalSize - this.bytesRead);
          // On end of stream the short count is returned; writeChunk writes only that much.
          if (count < 0)
            break;
          this.bytesRead += count;
        }
        catch (IOException e)
        {
          e.printStackTrace();
          break;
        }
      this.reading = false;
      return this.bytesRead;
    }
    return 0;
  }

  public final void writeChunk()
  {
    if (this.buffer != null)
    {
      // The buffer is trimmed to the bytes actually read so that a short read advances offset
      // correctly.
      if (this.bytesRead < this.buffer.length)
      {
        byte[] part = new byte[this.bytesRead];
        System.arraycopy(this.buffer, 0, part, 0, this.bytesRead);
        this.buffer = part;
      }
      if ((this.task != null) && (this.task.path != null)) {
        FileUtil.writeFileAt(this.task.path, this.task.offset, this.buffer);
      }
      this.task.offset += this.buffer.length;
    }
    this.buffer = null;
  }

  public final void close()
  {
    if (this.stream != null)
    {
      try
      {
        this.stream.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      this.stream = null;
    }
    if (this.fetcher != null) {
      this.fetcher.closeConnection();
    }
    this.buffer = null;
  }

  /**
   * Percent of the current chunk read, e.g. 2500 of 5000 gives 50; an empty or zero-size chunk
   * reports 100.
   */
  public final int getProgress()
  {
    if (this.totalSize <= 0) {
      return 100;
    }
    return this.bytesRead * 100 / this.totalSize;
  }

  public final boolean isReading()
  {
    return this.reading;
  }
}
