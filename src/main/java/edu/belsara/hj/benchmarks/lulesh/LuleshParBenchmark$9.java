/*
 * Zeroes the accelerations of the nodes listed by symmX, symmY and symmZ. It starts three asyncNb
 * tasks, one per axis, each looping from 0 to numNodeBC - 1 and calling only one setter, xdd, ydd
 * or zdd, with zero. The fiber-less run does nothing except call errNotWoven.
 */
package edu.belsara.hj.benchmarks.lulesh;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

final class LuleshParBenchmark$9
extends HjSuspendable
{
  final int numNodeBC;
  final Domain domain;
  public static final boolean $isWoven = true;
  
  LuleshParBenchmark$9(int numNodeBC, Domain domain)
  {
    this.numNodeBC = numNodeBC;this.domain = domain;
  }
  
  @Override
  public void run(Fiber fiber) throws SuspendableException {
    Module1.asyncNb(new LuleshParBenchmark$9$1(this));
    Module1.asyncNb(new LuleshParBenchmark$9$2(this));
    Module1.asyncNb(new LuleshParBenchmark$9$3(this));
  }
  
  @Override
  public void run()
    throws SuspendableException
  {
    KilimTask.errNotWoven();
  }
}
