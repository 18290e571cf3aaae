/*
 * Runs the triangulation benchmarks, serially and with four workers, on the same 300-point input
 * with checking on, then runs the parallel refinement on a 300-point triangulation. Lines of their
 * output are picked out with lineWith and compared.
 */
package edu.belsara.hj.benchmarks.pbbs;

import edu.belsara.hj.Programs;
import edu.belsara.hj.benchmarks.pbbs.delaunayrefine.DelaunayRefParallelBenchmark;
import edu.belsara.hj.benchmarks.pbbs.delaunaytriangulation.DelaunayTriParallelBenchmark;
import edu.belsara.hj.benchmarks.pbbs.delaunaytriangulation.DelaunayTriSerialBenchmark;
import org.junit.Test;

import static edu.belsara.hj.Programs.lineWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DelaunayTest {

    @Test
    public void parallelAndSerialTriangulationsPassTheCheckAndAgree() {
        final String[] args = {"-in", "data/delaunay-points-300.txt", "-check", "true", "-iter", "1"};
        final String serial = Programs.run(DelaunayTriSerialBenchmark.class, args);
        // The settings array comes before the program arguments; both runs share args, so their
        // triangle counts can be compared.
        final String parallel = Programs.run(DelaunayTriParallelBenchmark.class, new String[]{"numWorkers=4"}, args);
        for (String out : new String[]{serial, parallel}) {
            assertTrue(out, out.contains("Correct boundary size: 10"));
            assertFalse(out, out.contains("Violation") || out.contains("Inside Out"));
        }
        // The serial count is pinned to 608, and the parallel run must print the identical line,
        // so both triangulations have the same size.
        assertEquals("res.num_tris = 608", lineWith(serial, "res.num_tris"));
        assertEquals(lineWith(serial, "res.num_tris"), lineWith(parallel, "res.num_tris"));
    }

    @Test
    public void refinementLeavesNoSkinnyTriangleAndStaysDelaunay() {
        final String out = Programs.run(DelaunayRefParallelBenchmark.class, new String[]{"numWorkers=4"},
                "-in", "data/delaunay-triangles-300.txt", "-check", "true", "-iter", "1");
        assertEquals("skinny_tris = 0", lineWith(out, "skinny_tris"));
        assertEquals("delaunay_violations = 0", lineWith(out, "delaunay_violations"));
        // The point count is the text after "= " on the res.num_pts line; refinement must add more
        // than 10 points to the 300 given.
        final int points = Integer.parseInt(lineWith(out, "res.num_pts").split("= ")[1]);
        assertTrue(out, points > 310);
        // a triangulation whose hull has the input's 10 boundary points
        assertEquals("res.num_tris = " + (2 * points - 12), lineWith(out, "res.num_tris"));
    }
}
