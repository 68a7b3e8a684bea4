package mojo;

/** A page or game host that fires events to its listener. Its listeners are kept by Base. */
public class Page extends BaseObject {
}
