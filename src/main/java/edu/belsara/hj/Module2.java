package edu.belsara.hj;

import edu.belsara.hj.api.HjRunnable;
import edu.belsara.hj.runtime.baseruntime.IsolationManager;
import edu.belsara.hj.runtime.config.HjConfiguration;

/**
 * Isolation on top of {@link Module1}: a section runs in mutual exclusion with the sections that
 * name one of its objects ({@link #readMode} sections only exclude writers), or with all others
 * when it names none.
 */
public class Module2 extends Module1 {

    protected Module2() {
        super();
    }

    public static void isolated(final HjRunnable body) {
        isolated(new Object[0], body);
    }

    /**
     * @param target an object (written), or a {@link #readMode} or {@link #writeMode} of one
     */
    public static void isolated(final Object target, final HjRunnable body) {
        isolated(new Object[]{target}, body);
    }

    public static void isolated(final Object target1, final Object target2, final HjRunnable body) {
        isolated(new Object[]{target1, target2}, body);
    }

    public static IsolationManager.Target readMode(final Object object) {
        return new IsolationManager.Target(object, false);
    }

    public static IsolationManager.Target writeMode(final Object object) {
        return new IsolationManager.Target(object, true);
    }

    private static void isolated(final Object[] targets, final HjRunnable body) {
        HjConfiguration.runtime().isolationManager().isolated(targets, body);
    }
}
