package edu.belsara.hj.benchmarks.pbbs;

/**
 * Points, vectors and triangles in the plane, and the predicates of the Delaunay programs.
 * Triangles are stored counter-clockwise.
 */
public class Geometry {

  public static class Point2d {
    public final double x;
    public final double y;

    public Point2d(final double x, final double y) {
      this.x = x;
      this.y = y;
    }

    public int dimension() {
      return 2;
    }

    public Point2d minCoords(final Point2d other) {
      return new Point2d(Math.min(x, other.x), Math.min(y, other.y));
    }

    public Point2d maxCoords(final Point2d other) {
      return new Point2d(Math.max(x, other.x), Math.max(y, other.y));
    }

    public Vector2d subtract(final Point2d other) {
      return new Vector2d(x - other.x, y - other.y);
    }

    public Point2d add(final Vector2d v) {
      return new Point2d(x + v.x, y + v.y);
    }

    /**
     * Bit 0 is set when this point lies right of the center, bit 1 when it lies above it.
     */
    public int quadrant(final Point2d center) {
      return (x > center.x ? 1 : 0) | (y > center.y ? 2 : 0);
    }

    /**
     * This point moved by off along each axis, toward the side the quadrant's bits name.
     */
    public Point2d offsetPoint(final int quadrant, final double off) {
      return new Point2d(x + ((quadrant & 1) != 0 ? off : -off), y + ((quadrant & 2) != 0 ? off : -off));
    }

    public void print() {
      System.out.println("(" + x + ", " + y + ")");
    }
  }

  public static class Vector2d {
    public final double x;
    public final double y;

    public Vector2d(final double x, final double y) {
      this.x = x;
      this.y = y;
    }

    public Vector2d divide(final double d) {
      return new Vector2d(x / d, y / d);
    }

    public double maxDim() {
      return Math.max(Math.abs(x), Math.abs(y));
    }

    public double Length() {
      return Math.sqrt(x * x + y * y);
    }
  }

  public static class Triangle {
    public final int[] C;

    public Triangle(final int c0, final int c1, final int c2) {
      C = new int[] {c0, c1, c2};
    }
  }

  public static class Triangles {
    public final int numPoints;
    public final int numTriangles;
    public final Point2d[] P;
    public final Triangle[] T;

    public Triangles(final int numPoints, final int numTriangles, final Point2d[] P, final Triangle[] T) {
      this.numPoints = numPoints;
      this.numTriangles = numTriangles;
      this.P = P;
      this.T = T;
    }
  }

  /**
   * True when d lies strictly inside the circle through the counter-clockwise triangle a, b, c.
   */
  public static boolean inCircle(final Point2d a, final Point2d b, final Point2d c, final Point2d d) {
    final double adx = a.x - d.x, ady = a.y - d.y;
    final double bdx = b.x - d.x, bdy = b.y - d.y;
    final double cdx = c.x - d.x, cdy = c.y - d.y;
    return (adx * adx + ady * ady) * (bdx * cdy - cdx * bdy)
        + (bdx * bdx + bdy * bdy) * (cdx * ady - adx * cdy)
        + (cdx * cdx + cdy * cdy) * (adx * bdy - bdx * ady) > 0;
  }

  public static boolean counterClockwise(final Point2d a, final Point2d b, final Point2d c) {
    return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x) > 0;
  }

  /**
   * The angle at b between the directions to a and to c.
   */
  public static double angleInDegrees(final Point2d a, final Point2d b, final Point2d c) {
    final Vector2d u = a.subtract(b);
    final Vector2d v = c.subtract(b);
    return Math.toDegrees(Math.atan2(Math.abs(u.x * v.y - u.y * v.x), u.x * v.x + u.y * v.y));
  }

  /**
   * The center of the circle through a, b and c.
   */
  public static Point2d triangleCircumcenter(final Point2d a, final Point2d b, final Point2d c) {
    final Vector2d u = b.subtract(a);
    final Vector2d v = c.subtract(a);
    final double d = 2 * (u.x * v.y - u.y * v.x);
    final double uu = u.x * u.x + u.y * u.y;
    final double vv = v.x * v.x + v.y * v.y;
    return a.add(new Vector2d((v.y * uu - u.y * vv) / d, (u.x * vv - v.x * uu) / d));
  }
}
