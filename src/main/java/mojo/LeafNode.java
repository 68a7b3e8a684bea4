/*
 * A BaseNode adding nothing; loadPrototypes passes one to readObjects.
 */
package mojo;

public final class LeafNode extends BaseNode {
}
