/*
 * Base for objects that free an outside resource in release.
 */
package mojo;

public abstract class Disposable {

	public abstract void release();
}
