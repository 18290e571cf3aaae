/*
 * Parses RegionsApp output into sections keyed by heading, each a sorted list of indented point
 * lines. It checks that the sequential, parallel and chunked loops list the same points in 1D, 2D
 * and 3D. ArrayViewMacroApp is run separately and one of its last output lines is checked.
 */
package edu.belsara.hj.example.primers;

import edu.belsara.hj.Programs;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PrimersTest {

    /** The points each "... iterations:" heading lists, sorted. */
    static Map<String, List<String>> sections(final String output) {
        final Map<String, List<String>> sections = new HashMap<>();
        List<String> current = null;
        for (String line : output.split("\n")) {
            // A heading must end with a trailing space; lines before the first heading, or without
            // two leading spaces, are skipped.
            if (line.endsWith("iterations: ")) {
                current = new ArrayList<>();
                sections.put(line.trim(), current);
            } else if (current != null && line.startsWith("  ")) {
                current.add(line.trim());
            }
        }
        // Sorting removes the effect of parallel order but keeps duplicates, so a point visited
        // twice still makes two lists differ.
        sections.values().forEach(points -> points.sort(null));
        return sections;
    }

    @Test
    public void theParallelLoopsVisitEveryPointOfEachRegionOnce() {
        final Map<String, List<String>> sections = sections(Programs.run(RegionsApp.class));
        // Three dimensions times three loop kinds give nine headings.
        assertEquals(9, sections.size());
        for (String dims : new String[]{"1D", "2D", "3D"}) {
            final List<String> sequential = sections.get("RectangularRegion" + dims + " sequential iterations:");
            assertEquals(sequential, sections.get("RectangularRegion" + dims + " parallel iterations:"));
            assertEquals(sequential, sections.get("RectangularRegion" + dims + " parallel chunked iterations:"));
        }
        // 3..6 x 7..8: inclusive bounds give 4 x 2 points
        assertEquals(8, sections.get("RectangularRegion2D sequential iterations:").size());
    }

    @Test
    public void everyArrayViewVariantFillsTheWholeGrid() {
        // each variant throws when the sum of the grid is off
        final String out = Programs.run(ArrayViewMacroApp.class);
        assertTrue(out.contains("hj-arrview-forasyncNb-chunked  Run-6"));
    }
}
