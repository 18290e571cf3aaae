package edu.belsara.hj.benchmarks.isolated.boruvka;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Loads the graph: one component per node, all of them in nodesLoaded.
 */
public final class Loader {
    static final Queue<Component> nodesLoaded = new ConcurrentLinkedQueue<Component>();

    private Loader() {
    }

    /**
     * Reads a file whose first line is the number of nodes, and each further line an undirected
     * edge {@code from to weight} between nodes numbered from 0.
     */
    static void read(final String filename) {
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(filename))) {
            final Component[] components = new Component[Integer.parseInt(reader.readLine().trim())];
            for (int i = 0; i < components.length; i++) {
                components[i] = new Component(i);
            }
            String line;
            while ((line = reader.readLine()) != null) {
                final String[] fields = line.trim().split("\\s+");
                final Component from = components[Integer.parseInt(fields[0])];
                final Component to = components[Integer.parseInt(fields[1])];
                final Edge edge = new Edge(from, to, Double.parseDouble(fields[2]));
                from.addEdge(edge);
                to.addEdge(edge);
            }
            nodesLoaded.clear();
            for (final Component component : components) {
                nodesLoaded.offer(component);
            }
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
