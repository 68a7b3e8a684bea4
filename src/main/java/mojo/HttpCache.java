/*
 * Keeps a disk cache of successful HTTP responses, keyed by URL. The constructor picks the
 * directory once: a folder on external storage when it is mounted and the write permission is
 * held, otherwise the app's internal cache dir. store takes the lifetime from the Cache-Control
 * max-age and writes the body through a temp file, and load reads it back into an HttpResponse
 * while it is unexpired. Each entry file's modification time is set to its expiry instant, so no
 * separate index is kept, and fileForUrl gives both directions the same path for a URL.
 */
package mojo;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import net.brinevio.game.HttpRequest;
import net.brinevio.game.HttpResponse;
import net.brinevio.game.JsonUtils;

final class HttpCache
{

	public HttpCache()
	{
		// Both conditions must hold before anything is written under the external storage root.
		if("mounted".equals(Environment.getExternalStorageState()) && Platform.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE"))
		{
			String packageName = Platform.activity.getPackageName();
			File root = Environment.getExternalStorageDirectory();
			String path = "Android/data/" + packageName + "/cache";
			File dir = new File(root, path);
			// The result of mkdirs is not used; isDirectory decides either way, including when the
			// folder already existed.
			dir.mkdirs();
			if(dir.isDirectory())
				this.dir = dir;
		}
		// The internal cache dir is used when external storage is unavailable or its folder could
		// not be made.
		if(dir == null)
			dir = Platform.activity.getCacheDir();
	}

	public final boolean store(HttpURLConnection connection, HttpRequest request, HttpResponse response)
	{
		if(dir == null)
			return false;
		// Only method code 0 with status 200 is stored, and load makes the same method check, so
		// both agree on which URLs can hit.
		if(request.getMethod() != 0)
			return false;
		if(response.getStatus() != 200)
			return false;
		String cacheControl = connection.getHeaderField("Cache-Control");
		int maxAge;
		if(cacheControl == null)
			maxAge = -1;
		else
		{
			String maxAgeKey = "max-age=";
			int maxAgeIndex = cacheControl.indexOf(maxAgeKey);
			if(maxAgeIndex != -1)
			{
				int offset = maxAgeIndex + maxAgeKey.length();
				int length = cacheControl.length();
				int end;
				// Takes the run of digits right after "max-age=", so "public, max-age=300" gives
				// "300". With no digits the substring is empty and fails to parse.
				for(end = offset; end < length; end++)
					if(!Character.isDigit(cacheControl.charAt(end)))
						break;

				String value = cacheControl.substring(offset, end);
				// Text too large for an int also fails to parse and gives -1.
				maxAge = parseIntOrDefault(value, -1);
				if(maxAge < 0)
					maxAge = -1;
			} else
				maxAge = -1;
		}
		// A missing header, a missing max-age or an unparsable one all mean the response is not
		// stored.
		if(maxAge < 0)
			return false;
		File entry = fileForUrl(request.getUrl());
		if(entry == null)
			return false;
		File subdir = entry.getParentFile();
		if(subdir == null)
			return false;
		// exists() is checked first because mkdirs returns false for a directory that is already
		// there.
		if(subdir.exists() || subdir.mkdirs())
			return writeEntry(entry, response, maxAge);
		else
			return false;
	}

	private static boolean writeEntry(File entry, HttpResponse response, int maxAge)
	{
		// An old entry is removed first; if it cannot be deleted, the store fails.
		if(entry.exists() && !entry.delete())
			return false;
		// The long multiply keeps large ages from overflowing int: max-age=300 stored at time t
		// expires at t + 300000 ms.
		long expiryTimestamp = System.currentTimeMillis() + maxAge * 1000L;
		// Writing to "<entry>.tmp" and renaming means load never finds a half-written file under
		// the entry's name.
		File tempFile = new File((new StringBuilder()).append(entry.getAbsolutePath()).append(".tmp").toString());
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(tempFile);
			DataOutputStream dos = new DataOutputStream(fos);
			byte data[] = response.getData();
			String contentType = response.getContentType();
			String charset = response.getCharset();
			// The layout is content type, charset ("" for none), body length, then body bytes, and
			// readEntry reads in the same order. A null content type makes writeUTF throw, so
			// nothing is stored.
			dos.writeUTF(contentType);
			dos.writeUTF(charset != null ? charset : "");
			if(data == null)
			{
				dos.writeInt(0);
			}
			else
			{
				dos.writeInt(data.length);
				dos.write(data);
			}
			fos.close();
			fos = null;
			// The expiry becomes the file's last-modified time; if setting it fails, the call
			// returns false even though the rename happened.
			return tempFile.renameTo(entry) && entry.setLastModified(expiryTimestamp);
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			if(fos != null)
				try {
					fos.close();
				} catch (Exception ignored) { }
		}
		return false;
	}

	public final boolean load(HttpRequest request, HttpResponse response)
	{
		if(dir == null)
			return false;
		if(request.getMethod() != 0)
			return false;
		File file = fileForUrl(request.getUrl());
		if(file == null)
			return false;
		if(!file.isFile() || !file.canRead())
			return false;
		// An expired entry is deleted when it is found. With max-age=0 the expiry equals the store
		// time, so later loads miss.
		if(System.currentTimeMillis() > file.lastModified())
		{
			file.delete();
			return false;
		} else
		{
			return readEntry(file, response);
		}
	}

	private static boolean readEntry(File entry, HttpResponse response)
	{
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(entry);
			DataInputStream dis = new DataInputStream(inputStream);
			// A stored length of 0 leaves data null, and a missing charset comes back as "" rather
			// than null.
			String contentType = dis.readUTF();
			String charset = dis.readUTF();
			int dataLength = dis.readInt();
			byte[] data = null;
			if(dataLength > 0)
			{
				data = new byte[dataLength];
				readFully(inputStream, data, dataLength);
			}
			// A hit always reports 200 because only 200 responses are stored.
			response.setStatus(200);
			response.setContentType(contentType);
			response.setCharset(charset);
			response.setData(data);
			boolean success = true;
			return success;
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			if(inputStream != null)
				try {
					inputStream.close();
				} catch (Exception ignored) { }
		}
		return false;
	}

	/**
	 * Loops because read may return fewer bytes than asked. A stream that ends early throws
	 * EOFException, which readEntry turns into a miss.
	 */
	private static void readFully(InputStream inputStream, byte[] buffer, int length)
		throws IOException
	{
		int offset = 0;
		while(length > 0)
		{
			int count = inputStream.read(buffer, offset, length);
			if(count == -1)
				throw new EOFException();
			length -= count;
			offset += count;
		}
	}

	/**
	 * Returns -1 whenever parsing throws, as with empty or out-of-range text.
	 */
	private static int parseIntOrDefault(String value, int defaultValue)
	{
		int result;
		try
		{
			result = Integer.parseInt(value);
		}
		catch(Exception ignored)
		{
			result = -1;
		}
		return result;
	}

	private File fileForUrl(String url)
	{
		// The URL's UTF-8 bytes are hashed with MD5 and hex-encoded. The first two characters name
		// a subdirectory and the rest name the file, which spreads entries over many small
		// folders.
		char[] chars = url.toCharArray();
		byte[] bytes = TextBuilder.encodeUtf8(chars, 0, chars.length);
		byte[] hash = Platform.md5(bytes, 0, bytes.length);
		String hex = JsonUtils.toHex(hash);
		String subdirName = hex.substring(0, 2);
		String fileName = hex.substring(2);
		File parent = new File(dir, subdirName);
		return new File(parent, fileName);
	}

	private File dir;
}
