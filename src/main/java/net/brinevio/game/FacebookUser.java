/*
 * Holds one private name string, exposed only through a final getter.
 */
package net.brinevio.game;

/** The Facebook login's user; its name is the access token. */
public final class FacebookUser {

	private String name;

	public final String getName() {
		return name;
	}
}
