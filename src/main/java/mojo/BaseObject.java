/*
 * Root object type: equals compares the two identity hashes, and run and release do nothing.
 */
package mojo;

public class BaseObject extends Base {

  public BaseObject() {}

  @Override
  public boolean equals(Object other) {
    if (other != null) {
      return (Platform.identityHash(this) - Platform.identityHash(other)) == 0;
    }
    return false;
  }

  public void run() {}

  public void release() {}
}
