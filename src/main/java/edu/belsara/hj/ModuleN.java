/*
 * Adds one factory to the chain of modules; it wraps a flat int array and a 2-D region in a view
 * that maps points to elements.
 */
package edu.belsara.hj;

import edu.belsara.hj.api.HjIntArrayView;
import edu.belsara.hj.api.HjRegion;

/**
 * Array views, on top of {@link Module2}.
 */
public class ModuleN extends Module2 {

    protected ModuleN() {
        super();
    }

    public static HjIntArrayView.HjIntArrayView2D newIntArrayView2D(final int[] data, final HjRegion.HjRegion2D region) {
        return new HjIntArrayView.HjIntArrayView2D(data, region);
    }
}
