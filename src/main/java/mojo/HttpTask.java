/*
 * Runs one HTTP request for a Transfer, first trying the shared HttpCache and otherwise fetching
 * on a new thread. execute answers a cache hit at once through complete. On a miss it sets state 1
 * and starts a worker whose run calls fetch and then posts the outcome back through PostTask.
 * fetch fills the HttpResponse from an HttpURLConnection and offers each response to the cache.
 * execute requires state 0, so each task runs only once.
 */
package mojo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CancellationException;

import net.brinevio.game.ObjectList;
import net.brinevio.game.PostTask;
import net.brinevio.game.HttpRequest;
import net.brinevio.game.HttpResponse;
import net.brinevio.game.Transfer;

final class HttpTask extends Transfer implements Runnable
{
  /**
   * Shared by every task and created by the first constructor call, which also turns on redirect
   * following for all HttpURLConnections in the process.
   */
  private static HttpCache cache;
  private Thread worker;
  private int state;

  public HttpTask(HttpRequest request, HttpResponse response)
  {
    super(request, response);

    if(cache == null)
    {
      cache = new HttpCache();
      HttpURLConnection.setFollowRedirects(true);
    }
  }

  @Override
  public final void execute()
  {
    // A second execute call on the same task throws.
    if(state != 0)
       throw new IllegalStateException();
    if(cache.load(this.request, this.response))
    {
      // Code 3 is the same code run posts after a successful 200 fetch.
      complete(3, null);
    }
    else
    {
      state = 1;
      worker = new Thread(this);
      worker.start();
    }
  }

  @Override
  public final void run()
  {
    try
    {
      fetch(this.request, this.response);
      this.worker = null;
    }
    catch(CancellationException cancellationException)
    {
      // On cancellation the task posts code 2. Any other throwable is swallowed, and the code then
      // follows the response status, which fetch leaves at 400 on failure.
      this.state = 3;
      PostTask.post(this, 2, null);
      return;
    }
    catch(Throwable throwable)
    {
    }

    this.state = 2;
    if(this.response.getStatus() == 200)
    {
      this.state = 2;
      PostTask.post(this, 3, null);
    }
    else
    {
      this.state = 2;
      PostTask.post(this, 1, null);
    }
  }

  /**
   * static synchronized takes the class lock, so only one fetch runs at a time across all tasks,
   * and use of the shared cache is serialized with it.
   */
  private synchronized static void fetch(HttpRequest request, HttpResponse response)
  {
    HttpURLConnection connection= null;
    // The response starts as 400 with no type or data, so every failure path leaves a defined
    // result.
    response.setContentType((String)null);
    response.setData((byte[])null);
    response.setStatus(400);
    try
    {
      connection = (HttpURLConnection)new URL(request.getUrl()).openConnection();
      byte[] postData = request.getBody();
      boolean isPost = postData != null;
      connection.setDoInput(true);
      connection.setUseCaches(false);
      connection.setRequestMethod(request.getMethodName());
      String userAgent = request.getUserAgent();
      if(userAgent != null)
        connection.setRequestProperty("User-Agent", userAgent);
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      if(isPost)
      {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", request.getContentType());
        connection.setRequestProperty("Content-Length", Integer.toString(postData.length));
      }
      connection.connect();
      if(isPost)
      {
        OutputStream os = connection.getOutputStream();
        os.write(postData);
        os.close();
      }
      int status = connection.getResponseCode();
      response.setStatus(status);
      String contentType = connection.getContentType();
      String charset = connection.getContentEncoding();
      // For "text/html; charset=utf-8", the charset becomes "utf-8" (the text after "charset=")
      // and the content type becomes "text/html" (up to the first semicolon).
      if(charset == null && contentType != null)
      {
        int charsetIndex = contentType.indexOf("charset=");
        if(charsetIndex != -1)
        {
          charset = contentType.substring(charsetIndex + 8);
          int semicolon = contentType.indexOf(";");
          contentType = contentType.substring(0, semicolon != -1 ? semicolon : charsetIndex);
        }
      }
      response.setContentType(contentType);
      response.setCharset(charset);
      InputStream inputstream;
      // Non-200 bodies come from the error stream, which may be null when the server sent none.
      if(status == 200)
        inputstream = connection.getInputStream();
      else
        inputstream = connection.getErrorStream();
      if(inputstream != null)
      {
        response.setData(readStream(inputstream, connection.getContentLength()));
        inputstream.close();
      }
      // store itself skips anything other than a 200 response with a max-age.
      cache.store(connection, request, response);
    }
    catch(Exception ignored)
    {
      // A failure after the status was read, such as a dropped body, still reports 400.
      response.setStatus(400);
    }
    finally
    {
      if(connection != null)
        connection.disconnect();
    }
  }

  private static byte[] readStream(InputStream inputStream, int length)
  throws IOException
  {
    byte[] result;
    int totalBytesRead = 0;
    // getContentLength is -1 when the length is unknown; a known length reads straight into an
    // array of exactly that size.
    if(length >= 0)
    {
      result = new byte[length];
      // A body that ends before its length is a dropped connection.
      if(readFully(inputStream, result, length) < length)
        throw new IOException("body ended early");
    }
    else
    {
      // With no length, the body is read in 4096-byte chunks until one comes back short. For 5000
      // bytes that is 4096, then 904, copied in the same order. For exactly 8192 bytes, a third
      // chunk reads 0 and copies nothing.
      ObjectList objectList = new ObjectList();
      int bytesRead;
      do
      {
        byte[] buffer = new byte[0x1000];
        objectList.add(buffer);
        bytesRead = readFully(inputStream, buffer, 0x1000);
        totalBytesRead += bytesRead;
      } while(bytesRead >= 0x1000);
      result = new byte[totalBytesRead];
      int count = objectList.getSize();
      for(int i = 0; i < count; i++)
      {
        byte buffer[] = (byte[])objectList.get(i);
        int bytesToCopy = Math.min(totalBytesRead, 0x1000);
        System.arraycopy(buffer, 0, result, i * 0x1000, bytesToCopy);
        totalBytesRead -= bytesToCopy;
      }
    }
    return result;
  }
  /**
   * Loops because read may return fewer bytes than asked. It returns the count read, which is less
   * than length only when the stream ended.
   */
  private static int readFully(InputStream inputStream, byte[] buffer, int length)
  throws IOException
  {
    int bytesRead = 0;
    while(length > 0)
    {
      int n = inputStream.read(buffer, bytesRead, length);
      if(n == -1)
        break;
      bytesRead += n;
      length -= n;
    }
    return bytesRead;
  }
}
