/*
 * Loads images into a cache keyed by link and reports each outcome through post, 2 for success and
 * 1 for failure, with the link as parameter. Links without ':' load at once through
 * Platform.loadImage; others start a GET Transfer that answers through onFailed or onFinished.
 */
package net.brinevio.game;

import mojo.Platform;
import mojo.QuadSprite;

public final class ResourceLoader extends TransferListener {
	public ResourceLoader() {
		cache = new ObjectMap();
	}

	public static ResourceLoader getInstance() {
		if (instance == null) {
			instance = new ResourceLoader();
		}
		return instance;
	}

	public QuadSprite get(String key) {
		return (QuadSprite) cache.get(key);
	}

	public void load(String link) {
		// A cached sprite reports success at once without reloading.
		QuadSprite sprite = (QuadSprite) cache.get(link);
		if (sprite != null) {
			post(2, link);
		} else {
			// links without a scheme are loaded locally, others over the network
			if (link.indexOf(":") == -1) {
				sprite = Platform.loadImage(link);
				if (sprite != null) {
					cache.put(link, sprite);
					post(2, link);
				} else {
					post(1, link);
				}
			} else {
				HttpRequest request = HttpRequest.createGet(link, null, 0);
				HttpResponse response = new HttpResponse();
				Transfer transfer = Platform.newTransfer(request, response);
				transfer.addListener(this);
				transfer.execute();
			}
		}
	}

	@Override
	public void onFailed(Transfer transfer) {
		// Every failed or cancelled transfer is reported as failure for its url.
		post(1, transfer.getRequest().getUrl());
	}

	@Override
	public void onFinished(Transfer transfer) {
		// The request was built with no parameters, so its URL equals the original link and serves
		// as the same cache key.
		String url = transfer.getRequest().getUrl();
		HttpResponse response = transfer.getResponse();
		// Failure is the default until the body decodes to an image.
		int msgId = 1;
		byte[] data = response.getData();
		if (data != null) {
			QuadSprite sprite = Platform.loadImageBytes(data, 0, data.length);
			if (sprite != null) {
				cache.put(url, sprite);
				msgId = 2;
			}
		}
		post(msgId, url);
	}

	private ObjectMap cache;
	private static ResourceLoader instance;
}
