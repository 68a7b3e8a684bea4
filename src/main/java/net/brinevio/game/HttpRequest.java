/*
 * Describes an HTTP call built only by the static factories: createGet appends count key/value
 * pairs to the URL as a query string, and create turns any non-zero method into a form-encoded
 * POST body. Method codes are 0 GET, 1 PUT and 2 POST; only the user agent can be set afterwards.
 */
package net.brinevio.game;

import mojo.BaseObject;
import mojo.TextBuilder;

public final class HttpRequest extends BaseObject {
	private HttpRequest() {
	}

	public String getUrl() {
		return url;
	}

	public int getMethod() {
		return method;
	}

	public String getMethodName() {
		switch (method) {
			case 0:
				return "GET";
			case 1:
				return "PUT";
			case 2:
				return "POST";
			default:
				return "GET";
		}
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getContentType() {
		return contentType;
	}

	public byte[] getBody() {
		return body;
	}

	/**
	 * params holds key/value pairs, so it needs at least 2*count entries. Keys go in as given and
	 * only values are URL-encoded; a null value emits the bare key, so {"a","1","b",null} with
	 * count 2 gives url?a=1&b.
	 */
	public static HttpRequest createGet(String url, String[] params, int count) {
		HttpRequest request = new HttpRequest();
		request.method = 0;
		// With no pairs the URL stays unchanged, which lets ResourceLoader use the request URL as
		// its cache key.
		if ((count != 0) && (params != null) && (params.length != 0)) {
			TextBuilder tb = new TextBuilder(url);
			tb.append('?');
			for (int i = 0; i < count; ++i) {
				String k = params[i * 2 + 0];
				String v = params[i * 2 + 1];
				tb.append(k);
				if (v != null) {
					tb.append('=');
					JsonUtils.urlEncode(tb, v);
				}
				tb.append('&');
			}
			// drop the trailing '&'
			tb.setLength(tb.length() - 1);
			url = tb.toString();
		}
		request.url = url;
		return request;
	}

	/**
	 * Method 0 builds a GET. Any other code becomes a form-encoded POST with method 2. In both
	 * cases count pairs are used, as in createGet.
	 */
	public static HttpRequest create(int method, String url, String[] params, int count) {
		HttpRequest req;
		if (method == 0) {
			req = createGet(url, params, count);
		} else {
			req = new HttpRequest();
			byte[] body;
			if ((count == 0) || (params == null) || (params.length == 0)) {
				// One shared empty array serves every parameterless POST.
				body = EMPTY_BODY;
			} else {
				TextBuilder tb = new TextBuilder();
				for (int i = 0; i < count; ++i) {
					String k = params[i * 2 + 0];
					String v = params[i * 2 + 1];
					tb.append(k);
					if (v != null) {
						tb.append('=');
						JsonUtils.urlEncode(tb, v);
					}
					tb.append('&');
				}
				// drop the trailing '&'
				tb.setLength(tb.length() - 1);
				body = tb.toUtf8();
			}
			req.url = url;
			req.method = 2;
			req.contentType = "application/x-www-form-urlencoded";
			req.body = body;
		}
		return req;
	}

	private String url;
	private int method;
	private String userAgent;
	private String contentType;
	private byte[] body;

	private static final byte[] EMPTY_BODY = new byte[0];
}
