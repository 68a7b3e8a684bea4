/*
 * Calling the empty init only forces class loading, whose static block builds one TextBuilder.
 */
package mojo;

public final class Hooks {

	static {
		new TextBuilder(32);
	}
	
	public static void init() {
	}
}
