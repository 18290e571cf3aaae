/*
 * Checks the object-isolation spanning tree benchmark on a data file and on a generated 40-node
 * graph. Each run must print "Output verified" and a tree weight equal to one computed here with
 * Prim's algorithm. Both inputs are read as a node count line followed by n rows of n weights,
 * where 0 means no edge. The generated graph goes to a temporary file that is deleted at the end.
 */
package edu.belsara.hj.benchmarks.imsuite.mst;

import edu.belsara.hj.Programs;
import org.junit.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static edu.belsara.hj.Programs.lineWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MinSpanningTreeTest {

    @Test
    public void theTreeWeighsAsMuchAsASequentialMinimumSpanningTree() throws IOException {
        // a random tree with extra edges, weights 1 and 2 so that many edges tie
        final int n = 40;
        // A fixed seed makes the generated graph the same on every run.
        final Random random = new Random(1);
        final int[][] weight = new int[n][n];
        // For k below n, node k is joined to a random earlier node, so nodes 0 to n - 1 form a
        // connected tree; for example, k = 5 links node 5 to one of nodes 0 to 4. The remaining
        // values of k, up to 4n - 1, add edges between random pairs.
        for (int k = 1; k < 4 * n; k++) {
            final int i = k < n ? k : random.nextInt(n);
            final int j = k < n ? random.nextInt(k) : random.nextInt(n);
            // Writes both halves of the matrix so it stays symmetric. A pair of equal nodes gets
            // 0, so there are no self-loops. Overwriting a tree edge with 1 or 2 keeps it an edge.
            weight[i][j] = weight[j][i] = i == j ? 0 : 1 + random.nextInt(2);
        }
        // The first line holds the node count, as primWeight expects.
        final StringBuilder text = new StringBuilder(n + "\n");
        for (int[] row : weight) {
            for (int w : row) {
                text.append(w).append(' ');
            }
            text.append('\n');
        }
        final Path built = Files.createTempFile("mst", ".txt");
        Files.write(built, text.toString().getBytes());

        for (String graph : new String[]{"data/inputmst16.txt", built.toString()}) {
            // Four workers, given as a runtime setting.
            final String out = Programs.run(MinSpanningTreeObjectIsolationBenchmark.class, new String[]{"numWorkers=4"},
                    "-in", graph, "-out", "target/mst.txt", "-ver", "-lfon", "0", "-iter", "1");
            assertTrue(out, out.contains("Output verified"));
            assertEquals("Tree weight = " + primWeight(Files.readAllLines(Paths.get(graph))), lineWith(out, "Tree weight"));
        }
        Files.delete(built);
    }

    /**
     * Prim's algorithm in O(n^2). Each step picks the node outside the tree with the least
     * distance, adds that distance, and lowers its neighbours' distances from its row. The graph
     * must be connected, or a node still at Long.MAX_VALUE would be added.
     */
    private static long primWeight(final List<String> lines) {
        final int n = Integer.parseInt(lines.get(0).trim());
        final long[] dist = new long[n];
        final boolean[] inTree = new boolean[n];
        Arrays.fill(dist, Long.MAX_VALUE);
        // Distance 0 makes node 0 the first pick and adds nothing to the total.
        dist[0] = 0;
        long total = 0;
        for (int step = 0; step < n; step++) {
            int u = -1;
            for (int i = 0; i < n; i++) {
                // Strict < keeps the lowest index among equal distances.
                if (!inTree[i] && (u == -1 || dist[i] < dist[u])) {
                    u = i;
                }
            }
            inTree[u] = true;
            total += dist[u];
            final String[] row = lines.get(u + 1).trim().split("\\s+");
            for (int v = 0; v < n; v++) {
                final int w = Integer.parseInt(row[v]);
                // A weight of 0 means no edge, so it is never used to lower a distance.
                if (w != 0 && !inTree[v] && w < dist[v]) {
                    dist[v] = w;
                }
            }
        }
        return total;
    }
}
