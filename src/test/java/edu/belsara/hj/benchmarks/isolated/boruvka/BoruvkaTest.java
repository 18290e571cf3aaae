/*
 * Runs three Boruvka variants on a graph file for two iterations each. Each "Finished" line is
 * compared, up to "Conflicts", against text built from a Kruskal weight computed here. The file
 * has a node count line, then one edge per line as from, to and weight.
 */
package edu.belsara.hj.benchmarks.isolated.boruvka;

import edu.belsara.hj.Programs;
import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class BoruvkaTest {

    private static final String GRAPH = "data/boruvka16.txt";

    @Test
    public void theThreeVariantsFindTheMinimumSpanningTreeInEveryIteration() throws Exception {
        // The weight is a double, so it joins the text with a decimal part, such as 12.0, and the
        // programs must print that same form, spaces included.
        final String expected = "Finished with edges = 15,  total weight = " + kruskalWeight() + " ";
        for (Class<?> program : new Class<?>[]{BoruvkaHjLib.class, BoruvkaJava.class, BoruvkaJavaLambda.class}) {
            final String out = Programs.run(program, GRAPH, "2", "-iter", "2");
            // Keeps only the text before "Conflicts"; a Finished line without that word makes
            // substring throw and fails the test.
            final String[] finished = Arrays.stream(out.split("\n")).filter(l -> l.startsWith("Finished"))
                    .map(l -> l.substring(0, l.indexOf("Conflicts"))).toArray(String[]::new);
            // Exactly two matching lines are required, one for each of the two iterations.
            assertEquals(program.getSimpleName(), Arrays.asList(expected, expected), Arrays.asList(finished));
        }
    }

    /**
     * The weight of a minimum spanning tree of the graph file, by Kruskal's algorithm.
     */
    private static double kruskalWeight() throws Exception {
        final List<String> lines = Files.readAllLines(Paths.get(GRAPH));
        // Sized to the node count, with each node starting as its own root.
        final int[] root = new int[Integer.parseInt(lines.get(0).trim())];
        Arrays.setAll(root, i -> i);
        // Parses each edge line into numbers and sorts them by ascending weight, so the cheapest
        // edges are tried first.
        final double[][] edges = lines.subList(1, lines.size()).stream()
                .map(l -> Arrays.stream(l.trim().split("\\s+")).mapToDouble(Double::parseDouble).toArray())
                .sorted((a, b) -> Double.compare(a[2], b[2])).toArray(double[][]::new);
        double weight = 0;
        for (double[] edge : edges) {
            // Plain union-find without ranks or path compression. For edges (0,1,1), (1,2,1) and
            // (0,2,2), the first two join all three nodes, and the third finds one shared root and
            // is skipped.
            final int from = find(root, (int) edge[0]);
            final int to = find(root, (int) edge[1]);
            if (from != to) {
                // Hangs one root under the other, merging the two components.
                root[from] = to;
                weight += edge[2];
            }
        }
        return weight;
    }

    private static int find(final int[] root, final int node) {
        // Follows parent links until reaching a node that is its own root.
        return root[node] == node ? node : find(root, root[node]);
    }
}
