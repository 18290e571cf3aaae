package edu.belsara.hj;

import edu.belsara.hj.api.HjSuspendingProcedureInt2D;
import edu.belsara.hj.runtime.config.HjConfiguration;
import edu.belsara.hj.runtime.simt.SimtRuntime;

/**
 * SIMT launches, under the "simt" runtime ({@code HjSystemProperty.runtime}).
 */
public class ModuleS extends Module2 {

    protected ModuleS() {
        super();
    }

    /**
     * Runs the body over the inclusive range start..end, split among up to maxParallelism workers
     * that join the launch within about the estimated work time; the enclosing finish waits for it.
     */
    public static void asyncSimt(final long estimatedWorkInMiliseconds, final int maxParallelism, final int start, final int end,
                                 final HjSuspendingProcedureInt2D body) {
        if (!(HjConfiguration.runtime() instanceof SimtRuntime)) {
            throw new IllegalStateException("asyncSimt runs under the simt runtime");
        }
        ((SimtRuntime) HjConfiguration.runtime()).asyncSimt(estimatedWorkInMiliseconds, maxParallelism, start, end, body);
    }
}
