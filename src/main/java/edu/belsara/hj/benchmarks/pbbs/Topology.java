/*
 * Builds and edits a triangle mesh with neighbor links, for incremental triangulation. Tri holds
 * three vertices and three neighbors, where ngh[j] is the triangle across the edge from vtx[j] to
 * vtx[mod3(j+2)], or null on the hull, and Vertex points back to one triangle containing it.
 * Simplex pairs a triangle with an orientation naming one of its edges; its methods walk across
 * edges, test points, and rewrite links by flipping, splitting or extending the mesh. Each rewrite
 * keeps both sides' back pointers matched, which is what lets locate and update find them later.
 * topologyFromTriangles builds this linked form from an indexed triangle list.
 */
package edu.belsara.hj.benchmarks.pbbs;

import edu.belsara.hj.runtime.util.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class Topology {

  public static class Tri {
    public Tri[] ngh = new Tri[3];
    public Vertex[] vtx = new Vertex[3];
    public int id;
    public char bad;
    public boolean initialized;

    void setTrianglesAndVertices(Tri t1, Tri t2, Tri t3, Vertex v1, Vertex v2, Vertex v3) {
      triangles(t1, t2, t3);
      vertices(v1, v2, v3);
    }

    private void triangles(Tri t1, Tri t2, Tri t3) {
      ngh[0] = t1;
      ngh[1] = t2;
      ngh[2] = t3;
    }

    private void vertices(Vertex v1, Vertex v2, Vertex v3) {
      vtx[0] = v1;
      vtx[1] = v2;
      vtx[2] = v3;
    }


    /**
     * True once any neighbor or vertex slot is set; it reads the arrays and ignores the
     * initialized field.
     */
    public boolean isInitialized() {
      return (ngh[0] != null || ngh[1] != null
              || ngh[2] != null || vtx[0] != null || vtx[1] != null
              || vtx[2] != null);
    }

    /**
     * Returns the slot holding t, so a neighbor can find the shared edge from its own side; throws
     * when t is not a neighbor, meaning the links are out of step.
     */
    int locate(Tri t) {
      for (int i = 0; i < 3; ++i)
        if (ngh[i] == t) return i;
      throw new IllegalArgumentException("did not locate back pointer in triangulation");
    }

    /**
     * Replaces only the first slot pointing at t, after a flip or split has moved the shared edge
     * to tn.
     */
    void update(Tri t, Tri tn) {
      for (int i = 0; i < 3; ++i)
        if (ngh[i] == t) {
          ngh[i] = tn;
          return;
        }
      throw new IllegalArgumentException("did not update pointer in triangulation");
    }
  }

  public static class Vertex {


    public Geometry.Point2d pt;
    public int id;
    /**
     * May be an array shared with other vertices, read at tOffset.
     */
    private Tri[] t;
    private int tOffset;
    public Tri badT;
    /**
     * Starts at -1 for every new vertex.
     */
    public AtomicInteger reserve;

    public Vertex(Geometry.Point2d pt, int id) {
      this.pt = pt;
      this.id = id;
      reserve = new AtomicInteger(-1);
      badT = null;
    }

    public Tri getT() {
      return t[tOffset];
    }

    /**
     * Reads the entry after this vertex's slot, which is only meaningful when the array was shared
     * through setT(Tri[], int).
     */
    public Tri getNextT() {
      return t[tOffset + 1];
    }

    /**
     * Gives the vertex a slot of its own, so an array shared through setT(Tri[], int) keeps its
     * triangles.
     */
    public void setT(Tri newT) {
      tOffset = 0;
      t = new Tri[] {newT};
    }

    public void setT(Tri[] newTs, int offset) {
      t = newTs;
      tOffset = offset;
    }

    void print() {
      System.out.println("" + id + " (" + pt.x + "," + pt.y + ") ");
    }
  }

  /**
   * Handles only inputs 0 to 5, enough for orientation plus 1 or 2; for example mod3(4) gives 1.
   */
  public static int mod3(int i) {
    return (i > 2) ? i - 3 : i;
  }

  public static class Simplex {
    public final Tri t;
    // orientation is the index of the point opposite the "far" edge of the triangle
    // i.e. triangle could be visualized with the "far" edge along the "bottom" and
    // the pointy part on the "top", and orientation would be the index of the vertex
    // at the top.  Look at firstVertex for example.
    public final int orientation;  // 0,1,2
    public boolean boundary;

    public Simplex(Tri t, int o) {
      this(t,o,false);
    }
    public Simplex(Tri t, int o, boolean boundary) {
      this.t = t;
      this.orientation = o;
      this.boundary = boundary;
    }

    /**
     * Clears all three neighbors and points each vertex at tt, making a lone triangle with
     * orientation 0.
     */
    public Simplex(Vertex v1, Vertex v2, Vertex v3, Tri tt) {
      this.t = tt;
      Tri[] ngh = t.ngh;
      ngh[1] = ngh[2] = ngh[0] = null;
      t.vtx[0] = v1;
      v1.setT(t);
      t.vtx[1] = v2;
      v2.setT(t);
      t.vtx[2] = v3;
      v3.setT(t);
      this.orientation = 0;
      this.boundary = false;
    }

    public void print() {
      if (t == null) {
        System.out.println("Simplex is null");
      } else {
        System.out.print("vtxs=");
        for (int i = 0; i < 3; i++)
          if (t.vtx[mod3(i + orientation)] != null) {
            System.out.print(t.vtx[mod3(i + orientation)].id + " ("
                    + t.vtx[mod3(i + orientation)].pt.x + ","
                    + t.vtx[mod3(i + orientation)].pt.y + ") ");
          } else {
            System.out.print("null ");
          }
        System.out.println();
      }
    }

    /**
     * Finds the neighbor across this edge and, using locate, the orientation that names the same
     * edge from that side; with no neighbor it returns a boundary simplex on the same triangle.
     */
    public Simplex across() {
      Tri to = t.ngh[orientation];
      if (to != null)
        return new Simplex(to, to.locate(t));
      else
        return new Simplex(t, orientation, true);
    }

    public Simplex rotClockwise() {
      return new Simplex(t, mod3(orientation+1));
    }

    public boolean valid() {
      return !boundary;
    }

    public boolean isTriangle() {
      return !boundary;
    }

    public boolean isBoundary() {
      return boundary;
    }

    public Vertex firstVertex() { return t.vtx[orientation]; }

    /**
     * Tests against all three vertices whatever the orientation; boundary or null-triangle
     * simplices always answer false.
     */
    public boolean inCirc(Vertex v) {
      if (this.boundary || t == null) {
        return false;
      } else {
        Vertex v0 = t.vtx[0];
        Vertex v1 = t.vtx[1];
        Vertex v2 = t.vtx[2];
        return Geometry.inCircle(v0.pt, v1.pt, v2.pt, v.pt);
      }
    }

    /**
     * Passes the vertex at the orientation as the middle point, with the other two vertices on
     * either side.
     */
    public double farAngleInDegrees() {
      return Geometry.angleInDegrees(t.vtx[mod3(orientation + 1)].pt,
              t.vtx[orientation].pt,
              t.vtx[mod3(orientation + 2)].pt);
    }

    /**
     * Checks v against the edge from vtx[orientation+2] to vtx[orientation], the edge that
     * across() crosses.
     */
    public boolean outside(Vertex v) {
      if (this.boundary || t == null) {
        return false;
      } else {
        Vertex v2 = t.vtx[mod3(orientation + 2)];
        Vertex v1 = t.vtx[orientation];
        return Geometry.counterClockwise(v2.pt, v.pt, v1.pt);
      }
    }

    /**
     * Swaps the shared edge between this triangle and the one across it, so it needs a real
     * neighbor there.
     */
    public void flip() {
      Simplex s = across();
      int o1 = mod3(orientation + 1);
      int os1 = mod3(s.orientation + 1);
      Tri t1 = t.ngh[o1];
      Tri t2 = s.t.ngh[os1];
      Vertex v1 = t.vtx[o1];
      Vertex v2 = s.t.vtx[os1];
      // The vertex leaving t still lies in s.t, so its back pointer moves before its slot is
      // overwritten.
      t.vtx[orientation].setT(s.t);
      t.vtx[orientation] = v2;
      t.ngh[orientation] = t2;
      if (t2 != null) t2.update(s.t, t);
      t.ngh[o1] = s.t;
      s.t.vtx[s.orientation].setT(t);
      s.t.vtx[s.orientation] = v1;
      s.t.ngh[s.orientation] = t1;
      if (t1 != null) t1.update(t, s.t);
      s.t.ngh[os1] = t;
    }

    /**
     * Cuts t into three around v: t keeps v1, v, v3 and ngh t1, ta0 takes v2, v, v1 and ta1 takes
     * v3, v, v2.
     */
    public void split(Vertex v, Tri ta0, Tri ta1) {
      v.setT(t);
      Tri t1 = t.ngh[0];
      Tri t2 = t.ngh[1];
      Tri t3 = t.ngh[2];
      Vertex v1 = t.vtx[0];
      Vertex v2 = t.vtx[1];
      Vertex v3 = t.vtx[2];
      t.ngh[1] = ta0;
      t.ngh[2] = ta1;
      t.vtx[1] = v;
      ta0.setTrianglesAndVertices(t2, ta1, t, v2, v, v1);
      ta1.setTrianglesAndVertices(t3, t, ta0, v3, v, v2);
      if (t2 != null) t2.update(t, ta0);
      if (t3 != null) t3.update(t, ta1);
      // v2 no longer lies in t, so it must point at ta0; v1 and v3 stay in t.
      v2.setT(ta0);
    }

    /**
     * Replaces the vertex at orientation+2 by v and adds ta holding v2, v, v1, whose slot 1 stays
     * null because its edge from v to v2 is on the hull.
     */
    public void splitBoundary(Vertex v, Tri ta) {
      int o1 = mod3(orientation + 1);
      int o2 = mod3(orientation + 2);
      if (t.ngh[orientation] != null) throw new IllegalStateException("simplex.splitBoundary: not boundary");
      v.setT(t);
      Tri t2 = t.ngh[o2];
      Vertex v1 = t.vtx[o1];
      Vertex v2 = t.vtx[o2];
      t.ngh[o2] = ta;
      t.vtx[o2] = v;
      ta.setTrianglesAndVertices(t2, null, t, v2, v, v1);
      if (t2 != null) t2.update(t, ta);
      v2.setT(ta);
    }

    /**
     * Hangs a new triangle with vertices vtx[orientation], vtx[orientation+2] and v onto a hull
     * edge; its slot 1 holds t because that edge is shared.
     */
    public Simplex extend(Vertex v, Tri[] tris, int tOffset) {
      if (t.ngh[orientation] != null) throw new IllegalStateException("simplex.extend: not boundary");
      Tri ta = tris[tOffset];
      t.ngh[orientation] = ta;
      ta.setTrianglesAndVertices(null, t, null, t.vtx[orientation], t.vtx[mod3(orientation + 2)], v);
      // Shares the caller's array, so getNextT on v returns tris[tOffset + 1].
      v.setT(tris, tOffset);
      // Orientation 0 names the new hull edge from vtx[orientation] to v.
      return new Simplex(ta, 0);
    }
  }

  /**
   * vr and tr must hold at least numPoints and numTriangles entries; vertex triangle pointers are
   * not set here.
   */
  public static void topologyFromTriangles(Geometry.Triangles Tri,
                                           Vertex[] vr, Tri[] tr) {
    int n = Tri.numPoints;
    Geometry.Point2d[] P = Tri.P;
    int m = Tri.numTriangles;
    Geometry.Triangle[] T = Tri.T;
    for (int i = 0; i < n; i++) {
      vr[i] = new Vertex(P[i], i);
    }
    Edge[] E = new Edge[m * 3];
    Map<Pair<Integer, Integer>, Edge> ET = new HashMap<Pair<Integer, Integer>, Edge>(m * 6);
    for (int i = 0; i < m; i++) {
      tr[i] = new Tri();
      for (int j = 0; j < 3; j++) {
        // Edge j runs from C[j] to C[(j+1)%3] and lies opposite C[(j+2)%3]; storing C[j] at
        // vtx[(j+2)%3] makes corners (5,7,9) into vtx [7,9,5], so that ngh[j] lines up with edge
        // j.
        E[i * 3 + j] = new Edge(T[i].C[j], T[i].C[(j + 1) % 3], tr[i]);
        addToMap(ET, E[i * 3 + j]);
        tr[i].vtx[(j + 2) % 3] = vr[T[i].C[j]];
      }
    }
    for (int i = 0; i < m; i++) {
      tr[i].id = i;
      tr[i].initialized = true;
      tr[i].bad = 0;
      for (int j = 0; j < 3; j++) {
        // A neighbor stores the shared edge in the reverse direction, so the reversed key finds
        // it; no match leaves a hull edge with a null neighbor.
        Pair<Integer, Integer> key = Pair.factory(T[i].C[(j + 1) % 3], T[i].C[j]);
        Edge Ed = ET.get(key);
        if (Ed != null) {
          tr[i].ngh[j] = Ed.triangle;
        } else {
          tr[i].ngh[j] = null;
        }
      }
    }

    ET.clear();
  }

  private static void addToMap(Map<Pair<Integer, Integer>, Edge> et, Edge edge) {

    Pair<Integer, Integer> key = Pair.factory(edge.first, edge.second);
    et.put(key, edge);

  }

  /**
   * A directed edge between two point indices, tagged with the triangle that owns it.
   */
  private static class Edge {
    public final int first;
    public final int second;
    public final Tri triangle;

    private Edge(int first, int second, Tri triangle) {
      this.first = first;
      this.second = second;
      this.triangle = triangle;
    }
  }

}
