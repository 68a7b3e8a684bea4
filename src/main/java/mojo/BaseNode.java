/*
 * Pools node instances in per-node free lists: obtain pops a recycled node or makes one through
 * newInstance, then points it back at the node it came from. That lets recycle push it onto that
 * node's list again. Static prototypes are read once from an asset and then fetched by index.
 */
package mojo;

public class BaseNode extends SceneNode {
	
	private static BaseNode[] prototypes;

	
	private BaseNode nextFree;
	
	public void read(ByteReader r) {
	}
	
	protected final BaseNode obtain() {
		BaseNode base = nextFree;
		
		if (base != null) {
			nextFree = base.nextFree;
		}
		else {
			base = newInstance();
		}
		
		base.nextFree = this;
		return base;
	}

	
	/**
	 * Trace: after owner.obtain() returns n, n.nextFree is owner; recycle detaches n, gives it
	 * owner's old head and makes n the new head; with nextFree null it does nothing.
	 */
	public final void recycle() {
		if (nextFree != null) {
			detach();
			BaseNode nf = nextFree;
			nextFree = nf.nextFree;
			nf.nextFree = this;
		}
	}
	
	public BaseNode duplicate() {
		throw new IllegalStateException();
	}

	protected BaseNode newInstance() {
		return null;
	}

	protected void onAttach(BaseNode other) {
	}


	public static BaseNode combine(BaseNode b0, BaseNode b1) {
		BaseNode node = b0.obtain();
		node.onAttach(b1);
		return node;
	}

	
	public static BaseNode getPrototype(int index) {
		return prototypes[index];
	}
	
	public static void loadPrototypes(String path) {
		final LeafNode n = new LeafNode();
		final ByteReader br = Platform.loadAsset(path);
		prototypes = br.readObjects(n);
		br.close();
	}
}
