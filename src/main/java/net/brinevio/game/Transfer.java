/*
 * Pairs the HttpRequest and HttpResponse given at construction with an int status; subclasses
 * implement execute, and listeners such as ResourceLoader attach through the Notifier base.
 */
package net.brinevio.game;

import mojo.Notifier;

public abstract class Transfer extends Notifier {
	public abstract void execute();

	public final int getStatus() {
		return status;
	}

	public final void setStatus(int status) {
		this.status = status;
	}

	public final HttpRequest getRequest() {
		return request;
	}

	public final HttpResponse getResponse() {
		return response;
	}

	public Transfer(HttpRequest request, HttpResponse response) {
		this.request = request;
		this.response = response;
	}

	protected HttpRequest request;
	protected HttpResponse response;
	private int status;
}
