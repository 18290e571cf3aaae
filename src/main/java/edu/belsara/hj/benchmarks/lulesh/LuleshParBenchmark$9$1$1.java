/*
 * For index i, sets xdd to zero on the node that symmX returns for i. It reaches the Domain
 * through two parent links.
 */
package edu.belsara.hj.benchmarks.lulesh;

import edu.belsara.hj.api.HjProcedure;

class LuleshParBenchmark$9$1$1
  implements HjProcedure<Integer>
{
  final LuleshParBenchmark$9$1 parent;
  
  LuleshParBenchmark$9$1$1(LuleshParBenchmark$9$1 parent)
  {
    this.parent = parent;
  }
  
  @Override
  public void apply(Integer i)
  {
    parent.parent.domain.xdd(parent.parent.domain.symmX(i.intValue()), 0.0D);
  }
}
