/*
 * Fixed-point 2x3 affine transform in 16.16 units, where 65536 is 1.0, starting as identity. The
 * setters write either the linear part or the translation. equals compares all six fields rather
 * than the identity used by BaseObject.
 */
package mojo;

public final class Transform extends BaseObject {

  public Transform() {
    m00 = 65536;
    m11 = 65536;
  }

  public int m00;
  public int m01;

  public int x;

  public int m10;
  public int m11;
  public int y;

  @Override
  public final boolean equals(Object other) {
    if (other instanceof Transform) {
      Transform o = (Transform) other;
      return o != null && m00 == o.m00 && m01 == o.m01 && x == o.x && m10 == o.m10
          && m11 == o.m11 && y == o.y;
    }
    return false;
  }

  static {
    new Transform();
  }

  public final void setUniformScale(int scale) {
    m00 = scale;
    m01 = 0;
    m10 = 0;
    m11 = scale;
  }

  public final void setScale(int scaleX, int scaleY) {
    m00 = scaleX;
    m01 = 0;
    m10 = 0;
    m11 = scaleY;
  }

  /**
   * Rotation by cs and sn, with scaleX applied to the first column and scaleY to the second, each
   * product taken by FixedMath.mul.
   */
  public final void setMatrix(int cs, int sn, int scaleX, int scaleY) {

    m00 = FixedMath.mul(cs, scaleX);
    m01 = FixedMath.mul(-sn, scaleY);
    m10 = FixedMath.mul(sn, scaleX);
    m11 = FixedMath.mul(cs, scaleY);
  }

  public final void setTranslation(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public final void translate(int x, int y) {
    this.x += x;
    this.y += y;
  }
}
