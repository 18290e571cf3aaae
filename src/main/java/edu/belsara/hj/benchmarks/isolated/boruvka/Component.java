package edu.belsara.hj.benchmarks.isolated.boruvka;

import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A tree of the growing spanning forest: the edges that leave it, lightest first, and the edges
 * and weight it has taken in. An edge is shared by its two components, so a merge that moves one
 * end is seen from the other.
 */
public final class Component {
    public volatile boolean isDead = false;
    public int totalEdges = 0;
    public double totalWeight = 0;

    private final int id;
    private final PriorityQueue<Edge> edges = new PriorityQueue<Edge>();
    private final AtomicBoolean locked = new AtomicBoolean();

    Component(final int id) {
        this.id = id;
    }

    void addEdge(final Edge edge) {
        edges.add(edge);
    }

    /**
     * The lightest edge to another component, or null when none is left. Edges that a merge
     * turned into self-loops are dropped here.
     */
    public Edge getMinEdge() {
        Edge edge;
        while ((edge = edges.peek()) != null && edge.fromComponent == edge.toComponent) {
            edges.poll();
        }
        return edge;
    }

    /**
     * Takes in other, joined to this component by an edge of the given weight.
     */
    public void merge(final Component other, final double weight) {
        for (final Edge edge : other.edges) {
            if (edge.replaceComponent(other, this).fromComponent != edge.toComponent) {
                edges.add(edge);
            }
        }
        other.edges.clear();
        totalEdges += other.totalEdges + 1;
        totalWeight += other.totalWeight + weight;
    }

    /**
     * Takes the lock if it is free, without waiting.
     */
    public boolean tryLock() {
        return locked.compareAndSet(false, true);
    }

    public void releaseLock() {
        locked.set(false);
    }

    @Override
    public String toString() {
        return "Component-" + id + " [edges=" + totalEdges + ", weight=" + totalWeight + "]";
    }
}
