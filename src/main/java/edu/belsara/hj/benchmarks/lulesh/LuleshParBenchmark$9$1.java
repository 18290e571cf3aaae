/*
 * Runs the xdd-zeroing procedure with forasyncNbChunked between bounds 0 and numNodeBC - 1. It
 * reads numNodeBC from the enclosing task.
 */
package edu.belsara.hj.benchmarks.lulesh;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjRunnable;

class LuleshParBenchmark$9$1
  implements HjRunnable
{
  final LuleshParBenchmark$9 parent;
  
  LuleshParBenchmark$9$1(LuleshParBenchmark$9 parent)
  {
    this.parent = parent;
  }
  
  @Override
  public void run()
  {
    Module1.forasyncNbChunked(0, parent.numNodeBC - 1, new LuleshParBenchmark$9$1$1(this));
  }
}
