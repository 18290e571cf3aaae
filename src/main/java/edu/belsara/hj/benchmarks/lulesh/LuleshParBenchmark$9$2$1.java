/*
 * For index i, sets ydd to zero on the node that symmY returns for i. It reaches the Domain
 * through two parent links.
 */
package edu.belsara.hj.benchmarks.lulesh;

import edu.belsara.hj.api.HjProcedure;

class LuleshParBenchmark$9$2$1
  implements HjProcedure<Integer>
{
  final LuleshParBenchmark$9$2 parent;
  
  LuleshParBenchmark$9$2$1(LuleshParBenchmark$9$2 parent)
  {
    this.parent = parent;
  }
  
  @Override
  public void apply(Integer i)
  {
    parent.parent.domain.ydd(parent.parent.domain.symmY(i.intValue()), 0.0D);
  }
}
