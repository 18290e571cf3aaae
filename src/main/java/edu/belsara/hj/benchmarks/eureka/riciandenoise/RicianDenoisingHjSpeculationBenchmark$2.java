/*
 * Prints the recorded delta and iteration count once the result future it waits on has resolved.
 * resultRef is filled by compareAndSet before that future is put, so run(Fiber) reads a non-null
 * result. The constructor takes the benchmark and resultRef, and the no-argument run only calls
 * KilimTask.errNotWoven().
 */
package edu.belsara.hj.benchmarks.eureka.riciandenoise;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

import java.util.concurrent.atomic.AtomicReference;

class RicianDenoisingHjSpeculationBenchmark$2 extends HjSuspendable { final AtomicReference<RicianDenoisingConfig.IntDouble> resultRef;
    final RicianDenoisingHjSpeculationBenchmark benchmark;
    public static final boolean $isWoven = true;
    RicianDenoisingHjSpeculationBenchmark$2(RicianDenoisingHjSpeculationBenchmark benchmark,AtomicReference<RicianDenoisingConfig.IntDouble> resultRef){super();this.benchmark=benchmark;this.resultRef = resultRef;}
    public void run(Fiber __cont) throws SuspendableException {

        RicianDenoisingConfig.IntDouble result = resultRef.get();

                            System.out.printf("%25s = %-10s \n", "Delta", result.delta);
                            System.out.printf("%25s = %-10s \n", "#iterations", result.iteration);
    }
    public void run() throws SuspendableException {
        KilimTask.errNotWoven();
    }}
