/*
 * Represents an edge joining two components with a fixed weight, ordered by weight both through
 * Comparable and through EdgeComparator; its endpoints can be redirected when components merge.
 */
package edu.belsara.hj.benchmarks.isolated.boruvka;

import java.util.Comparator;

public final class Edge implements Comparable<Edge> {
    Component fromComponent;
    Component toComponent;

    public final double weight;

    public static class EdgeComparator implements Comparator<Edge> {
        /**
         * Same ordering as compareTo: weights 2.5 and 3.0 give -1, and equal weights give 0.
         */
        public int compare(Edge e1, Edge e2) {
            if (e1.weight == e2.weight) {
                return 0;
            } else if (e1.weight < e2.weight) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    public Edge(Component from, Component to, double w) {
        fromComponent = from;
        toComponent = to;
        weight = w;
    }

    /**
     * For an edge between A and B, getOther(A) gives B and getOther(B) gives A; a component on
     * neither end yields null, or an AssertionError when assertions are enabled.
     */
    public Component getOther(Component from) {
        if (fromComponent == from) {
            assert (toComponent != from);
            return toComponent;
        } else if (toComponent == from) {
            assert (fromComponent != from);
            return fromComponent;
        } else {
            assert (false);
            return null;
        }
    }

    public int compareTo(Edge e) {
        if (e.weight == weight) {
            return 0;
        } else if (weight < e.weight) {
            return -1;
        } else {
            return 1;
        }
    }

    /**
     * Every endpoint equal to from is replaced, and the same edge is returned so calls can be
     * chained.
     */
    public Edge replaceComponent(Component from, Component to) {
        if (fromComponent == from) {
            fromComponent = to;
        }
        if (toComponent == from) {
            toComponent = to;
        }
        return this;
    }
}
