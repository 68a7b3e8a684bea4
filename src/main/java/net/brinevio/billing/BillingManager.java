/*
 * Bridges game-side billing calls to BillingService and sends results back through PostTask.
 * start, cancel and process only set flag bits. One Runnable posted to the UI thread then handles
 * start, restore and purchase, in that order. When the instance is attached, results are posted to
 * it directly. Otherwise purchase records are encrypted, checksummed and written to private files,
 * and restorePending reloads them oldest first once billing is confirmed supported. The static
 * service, cipher, checksum and buffer are shared state that is created lazily.
 */
package net.brinevio.billing;

import android.app.PendingIntent;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import mojo.PlatformActivity;
import mojo.SDK;
import mojo.Platform;

import net.brinevio.game.AsyncTask;
import net.brinevio.game.Cipher;
import net.brinevio.game.Crc32;
import net.brinevio.game.PacketBuffer;
import net.brinevio.game.PostTask;
import net.brinevio.game.Resource;

public final class BillingManager extends AsyncTask implements Runnable {

	/**
	 * Bit flags combined in pendingFlags; separate bits let several requests wait for a single
	 * run.
	 */
	private static final int F_START = 1;
	private static final int F_RESTORE = 2;
	private static final int F_PURCHASE = 4;

	static final int API_VERSION = 1;

	static Context context;

	private static BillingManager instance;
	/**
	 * Set true only by restorePending after a successful support check, and cleared by errors or
	 * dispose; restore and purchase fail at once while it is false.
	 */
	private static boolean supported;
	private volatile int pendingFlags;
	/**
	 * Only one item id is kept: if two purchases are scheduled before the run, the later id
	 * replaces the earlier one.
	 */
	private String pendingItemId;

	private static BillingService service;

	private static File pendingDir;
	private static Crc32 checksum;
	private static Cipher cipher;
	private static PacketBuffer buffer;

	public static AsyncTask getInstance() {
		if (instance == null) {
			instance = new BillingManager();
		}
		return instance;
	}

	/**
	 * Only the call that moves pendingFlags away from zero posts the Runnable, so later calls join
	 * the pending run. Example: start and then process before run gives flags 1|4 = 5, handled by
	 * one run.
	 */
	private void schedule(int flag) {
		boolean notify = false;
		synchronized (this) {
			if (pendingFlags == 0) {
				notify = true;
			}
			pendingFlags |= flag;
		}
		if (notify) {
			Platform.activity.runOnUiThread(this);
		}
	}

	@Override
	public final boolean isAvailable() {
		return supported;
	}

	@Override
	public final void start() {
		schedule(F_START);
	}

	@Override
	public final void cancel() {
		schedule(F_RESTORE);
	}

	@Override
	public final void process(String itemId) {
		this.pendingItemId = itemId;
		schedule(F_PURCHASE);
	}

	@Override
	public final void run() {
		int flags;
		// Flags are taken and cleared under the same lock that schedule uses, so a flag set after
		// this point posts a new run.
		synchronized (this) {
			flags = pendingFlags;
			pendingFlags = 0;
		}
		if ((flags & F_START) != 0) {
			// The service is created on the first start and kept until dispose; restore and
			// purchase rely on it once supported is true.
			if (service == null) {
				service = new BillingService();
				service.setContext(Platform.activity);
			}
			// False means the check could neither be sent nor queued for binding; a check that was
			// sent reports its own outcome.
			if (!service.checkBillingSupported()) {
				reportError("unsupported");
			}
		}
		if ((flags & F_RESTORE) != 0) {
			if (!supported) {
				reportRestoreError("unsupported");
			} else {
				if (!service.restoreTransactions()) {
					reportRestoreError("unsupported");
				}
			}
		}
		if ((flags & F_PURCHASE) != 0) {
			String itemId = this.pendingItemId;
			if (!supported) {
				reportPurchaseError(itemId);
			} else {
				if (!service.requestPurchase(itemId, null)) {
					reportPurchaseError(itemId);
				}
			}
		}
	}

	/**
	 * Unbinds, drops the service and clears supported, so the next start builds a new service.
	 */
	public static void dispose() {
		if (service != null) {
			service.disconnect();
			service = null;
			supported = false;
		}
	}

	/**
	 * Results are posted only while the singleton exists and is attached.
	 */
	private static boolean isReady() {
		return (instance != null) && instance.isAttached();
	}

	static void reportError(String message) {
		supported = false;
		if (isReady()) {
			PostTask.post(instance, 1, message);
		}
	}

	/**
	 * Marks billing supported even when not attached. If attached, it posts code 2 and then loads
	 * every iap file, oldest first. Unreadable files are logged and skipped. When at least one
	 * purchase was loaded, all of them are posted as code 5 and every listed file is deleted.
	 */
	static void restorePending() {
		supported =  true;
		if (!isReady()) {
			return;
		}
		PostTask.post(instance, 2, null);
		init();
		IapFileFilter filter = new IapFileFilter();
		String list[] = pendingDir.list(filter);
		if (list == null || list.length == 0) {
			return;
		}
		File files[] = new File[list.length];
		for (int i = 0; i < files.length; i++) {
			files[i] = new File(pendingDir, list[i]);
		}
		Arrays.sort(files, new FileDateComparator());
		ArrayList purchases = new  ArrayList();
		for (int i = 0; i < files.length; i++) {
			File existing = files[i];
			try {
				loadPurchaseFile(existing.getName(), purchases);
			} catch (Exception e) {
				Platform.logError("restorePendingTransactions", e);
			}
		}
		if (!purchases.isEmpty()) {
			Resource resources[] = (Resource[]) purchases.toArray(new Resource[purchases.size()]);
			PostTask.post(instance, 5, resources);
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
		}
	}

	static void reportRestoreError(String message) {
		if (isReady()) {
			PostTask.post(instance, 3, message);
		}
	}

	static void reportRestored() {
		if (isReady()) {
			PostTask.post(instance, 4, null);
		}
	}

	/**
	 * A failed purchase becomes a status 1 Resource that carries only the item name, so no
	 * timestamp or url is stored.
	 */
	static void reportPurchaseError(String id) {
		if (isReady()) {
			Resource resource = new Resource();
			resource.setStatus(1);
			resource.setName(id);
			savePurchases(new Resource[] { resource });
		}
	}

	/**
	 * Maps each PurchaseInfo to a Resource; any state other than PURCHASED, including CANCELED and
	 * REFUNDED, becomes status 1.
	 */
	static void sendPurchases(ArrayList purchases) {
		Resource resources[] = new Resource[purchases.size()];
		for (int i = 0; i < resources.length; i++) {
			PurchaseInfo purchase = (PurchaseInfo) purchases.get(i);
			Resource resource = new Resource();
			resource.setName(purchase.productId);
			resource.setTimestamp(purchase.purchaseTime);
			resource.setUrl(purchase.purchaseData);
			resource.setStatus(purchase.purchaseState != PurchaseState.PURCHASED ? 1 : 0);
			resources[i] = resource;
		}
		savePurchases(resources);
	}

	/**
	 * When not attached, builds the file record: an 8-byte header, a version byte and a count
	 * byte. Each resource then adds a status byte and its name, plus a timestamp and url when its
	 * status is 0.
	 */
	private static void savePurchases(Resource resources[]) {
		if (isReady()) {
			PostTask.post(instance, 5, resources);
		} else {
			init();
			// The estimate starts at 10 for the header, version and count bytes. Each name adds
			// its length plus 3, and each status 0 entry adds its url length plus 10. Example: one
			// purchase with a 5-char name and a 20-char url gives 10 + 8 + 30 = 48, before
			// paddedSize rounds it up.
			int size = 10;
			for (int i = 0; i < resources.length; i++) {
				Resource resource = resources[i];
				int status = resource.getStatus();
				size += resource.getName().length() + 3;
				if (status == 0) {
					size += resource.getUrl().length() + 10;
				}
			}
			size = cipher.paddedSize(size);
			PacketBuffer buf = new PacketBuffer(size);
			// Reserves the header bytes, which are filled in only after the body's CRC is known.
			buf.skipLong(8);
			buf.writeByte(1);
			// The count is stored in one byte and is read back masked to 0 through 255.
			buf.writeByte(resources.length);
			for (int i = 0; i < resources.length; i++) {
				Resource resource = resources[i];
				int status = resource.getStatus();
				buf.writeByte(status);
				buf.writeString(resource.getName());
				if (status == 0) {
					buf.writeLong(resource.getTimestamp());
					buf.writeString(resource.getUrl());
				}
			}
			byte data[] = buf.getBuffer();
			int pos = buf.getPosition();
			// The CRC covers only the body, from offset 8 to the written position, matching the
			// check in loadPurchaseFile.
			int crc = checksum.compute(data, 8, pos - 8);
			// The header is then written over the reserved bytes: the magic value, the body end
			// position as an unsigned short, then the CRC.
			buf.clear();
			buf.writeShort(47806);
			buf.writeShort(pos);
			buf.writeInt(crc);
			byte secure[] = new byte[data.length];
			// The whole padded buffer is encrypted, so the file length is data.length and not pos.
			cipher.encrypt(data, 0, data.length, secure, 0);
			writePurchaseFile(secure);
		}
	}

	/**
	 * The purchase screen is launched only while the activity is resumed; otherwise nothing is
	 * done with the intent.
	 */
	static void startIntent(PendingIntent intent) {
		if (PlatformActivity.resumed) {
			SDK.instance.startIntent(intent);
		}
	}

	/**
	 * Runs once, keyed on pendingDir being null. The cipher key is the MD5 of the package name
	 * plus the device id, so files written here decrypt only with that same pair.
	 */
	private static void init() {
		if (pendingDir == null) {
			checksum = new Crc32();
			String packageName = context.getPackageName();
			String deviceId = Platform.loadDeviceId(context);
			byte data[] = (packageName + deviceId).getBytes();
			byte hash[] = Platform.md5(data, 0, data.length);
			cipher = new Cipher(hash);
			pendingDir = context.getFilesDir();
			buffer = new PacketBuffer();
		}
	}

	/**
	 * Appends a file's resources to out only if the decrypted data is at least 8 bytes, starts
	 * with the magic value, has a stored size that fits the data, and passes the CRC over bytes 8
	 * to size. If any check fails, nothing is added.
	 */
	private static void loadPurchaseFile(String filename, ArrayList out) {
		byte secure[] = readFile(filename);
		if (secure == null) {
			return;
		}
		byte data[] = new byte[secure.length];
		cipher.decrypt(secure, 0, secure.length, data, 0);
		if (data.length < 8) {
			return;
		}
		buffer.wrap(data, 0, data.length);
		int magic = buffer.readShort();
		if ((magic & 0xffff) != 47806) {
			return;
		}
		int size = buffer.readShort() & 0xffff;
		if (data.length < size) {
			return;
		}
		int crc = checksum.compute(data, 8, size - 8);
		if (crc != buffer.readInt()) {
			return;
		}
		// Skips the version byte that savePurchases writes.
		buffer.readByte();
		int count = buffer.readByte() & 0xff;
		for (int i = 0; i < count; i++) {
			Resource resource = new Resource();
			// Only status 0 is followed by a timestamp and url, matching the writer.
			int status = buffer.readByte();
			resource.setStatus(status);
			resource.setName(buffer.readString());
			if (status == 0) {
				long timestamp = buffer.readLong();
				resource.setTimestamp(timestamp);
				resource.setUrl(buffer.readString());
			}
			out.add(resource);
		}
	}

	/**
	 * Creates a unique iap-prefixed name in the files directory, then writes the data under that
	 * name through openFileOutput; failures are only printed.
	 */
	private static void writePurchaseFile(byte data[]) {
		FileOutputStream out = null;
		try {
			File temp = File.createTempFile("iap", "", pendingDir);
			String filename = temp.getName();
			out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			out.write(data, 0, data.length);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (out != null) {
			try {
				out.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the whole file, or null if it is missing or any read throws. The loop stops early at
	 * end of stream, leaving the rest of the array as zeros.
	 */
	private static byte[] readFile(String filename) {
		byte result[] = null;
		FileInputStream in = null;
		try {
			File ioFile = Platform.activity.getFileStreamPath(filename);
			if (ioFile.exists()) {
				in = context.openFileInput(filename);
				int remain = (int) ioFile.length();
				result = new byte[remain];
				int offset = 0;
				while (remain > 0) {
					int read = in.read(result, offset, remain);
					if (read == -1) {
						break;
					}
					offset += read;
					remain -= read;
				}
				in.close();
			}
		} catch (Exception e) {
			result = null;
		}
		if (in != null) {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		return result;
	}

}
