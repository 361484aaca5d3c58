package com.zenvero.engine2d.math;

/**
 * A position and a rotation in degrees, counter-clockwise with y up. A point p of the local space
 * lies at (x, y) + R(rot) p in the parent's space.
 */
public class Transform {

  public static final Transform Identity = new Transform();

  public float x;
  public float y;
  public float rot;

  public Transform() {
  }

  public Transform(float x, float y, float rot) {
    this.x = x;
    this.y = y;
    this.rot = rot;
  }

  /** Writes parent followed by local into out, which may be either of them. */
  public static void Concat(Transform parent, Transform local, Transform out) {
    double rad = java.lang.Math.toRadians(parent.rot);
    float cos = (float) java.lang.Math.cos(rad);
    float sin = (float) java.lang.Math.sin(rad);
    float x = parent.x + cos * local.x - sin * local.y;
    float y = parent.y + sin * local.x + cos * local.y;
    out.rot = parent.rot + local.rot;
    out.x = x;
    out.y = y;
  }

  public void copy(Transform other) {
    x = other.x;
    y = other.y;
    rot = other.rot;
  }

  /** Appends local to this transform. */
  public void concat(Transform local) {
    Concat(this, local, this);
  }

  /** Turns the transform about a point of its own space, which stays where it is. */
  public void rotateAroundLocal(float angle, float anchorX, float anchorY) {
    // Moves by where the anchor lay before the turn less where the turn would take it.
    double before = java.lang.Math.toRadians(rot);
    double after = java.lang.Math.toRadians(rot + angle);
    float cos = (float) (java.lang.Math.cos(before) - java.lang.Math.cos(after));
    float sin = (float) (java.lang.Math.sin(before) - java.lang.Math.sin(after));
    x += cos * anchorX - sin * anchorY;
    y += sin * anchorX + cos * anchorY;
    rot += angle;
  }
}
