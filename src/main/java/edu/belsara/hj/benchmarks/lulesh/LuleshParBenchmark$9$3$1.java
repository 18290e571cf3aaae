/*
 * For index i, sets zdd to zero on the node that symmZ returns for i. It reaches the Domain
 * through two parent links.
 */
package edu.belsara.hj.benchmarks.lulesh;

import edu.belsara.hj.api.HjProcedure;

class LuleshParBenchmark$9$3$1
  implements HjProcedure<Integer>
{
  final LuleshParBenchmark$9$3 parent;
  
  LuleshParBenchmark$9$3$1(LuleshParBenchmark$9$3 parent)
  {
    this.parent = parent;
  }
  
  @Override
  public void apply(Integer i)
  {
    parent.parent.domain.zdd(parent.parent.domain.symmZ(i.intValue()), 0.0D);
  }
}
