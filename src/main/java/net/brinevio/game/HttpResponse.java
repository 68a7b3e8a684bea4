/*
 * Mutable holder for a status, content type, charset and raw body bytes. getText decodes the whole
 * body as UTF-8 regardless of charset, and gives an empty string when no data was set.
 */
package net.brinevio.game;

import mojo.BaseObject;

public final class HttpResponse extends BaseObject {
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getText() {
		return data == null ? "" : JsonUtils.decodeUtf8(data, 0, data.length);
	}

	private int status;
	private String contentType;
	private String charset;
	private byte[] data;
}
