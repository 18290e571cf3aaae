/*
 * Checks two example programs. The future-based matrix expression evaluator is checked against
 * element [0][0] computed here, and BarnessHut against its own PASSED/FAILED report.
 */
package edu.belsara.hj.example;

import edu.belsara.hj.Programs;
import edu.belsara.hj.example.applications.barneshut.BarnessHut;
import edu.belsara.hj.example.comp322.labs.lab5.MatrixEvalFuture;
import org.junit.Test;

import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LabProgramsTest {

    static int[][] random(final int rows, final int cols, final int seed) {
        // A seeded Random repeats its sequence, so a given rows, cols and seed always yield the
        // same matrix, filled row by row.
        final Random r = new Random(seed);
        final int[][] m = new int[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                m[i][j] = r.nextInt();
            }
        }
        return m;
    }

    @Test
    public void theFutureEvaluationOfTheShippedExpressionMatchesASequentialOne() {
        // data/lab5_expression.txt: (m40x30s1 + m40x30s2) * (m30x20s3 - m30x20s4) + - m40x20s5
        final int[][] a = random(40, 30, 1), b = random(40, 30, 2), c = random(30, 20, 3), d = random(30, 20, 4);
        int expected = -random(40, 20, 5)[0][0];
        // Element [0][0] of the product sums row 0 of a + b times column 0 of c - d over the
        // shared dimension of 30; int arithmetic wraps on overflow.
        for (int k = 0; k < 30; k++) {
            expected += (a[0][k] + b[0][k]) * (c[k][0] - d[k][0]);
        }
        final String out = Programs.run(MatrixEvalFuture.class, "data/lab5_expression.txt");
        // The -1 limit keeps trailing empty strings, so a match at the very end still counts; the
        // value must appear five times.
        assertEquals(5, out.split("result\\[0\\]\\[0\\] = " + expected + "\n", -1).length - 1);
    }

    @Test
    public void barnesHutMatchesItsExpectedTraversalCountsAndPositions() {
        final String out = Programs.run(BarnessHut.class, "10000", "1", "2");
        assertTrue(out.contains("(Timestep 1) PASSED"));
        assertFalse(out, out.contains("FAILED"));
    }
}
