/*
 * Computes per-element hourglass forces. For element i2 it projects the element's eight x8n, y8n
 * and z8n values onto each of the four gamma rows, corrects each gamma weight by the dvdx, dvdy
 * and dvdz gradients scaled by the inverse determinant, and passes the resulting hourglassAm
 * vectors, the gathered nodal velocities and a per-element coefficient to
 * calcElemFBHourglassForce. The per-node forces it returns are copied into the element's own
 * 8-slot block of fxElem, fyElem and fzElem. All inputs are final fields set once by the
 * constructor and read by every call. Each call writes only the block starting at 8 * i2, so calls
 * for distinct elements touch disjoint output slots.
 */
package edu.belsara.hj.benchmarks.lulesh;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

final class LuleshParBenchmark$6
extends HjSuspendingProcedure
{
  final Domain domain;
  /**
   * Indexed by element: its reciprocal scales the gradient correction, and its cube root divides
   * the force coefficient.
   */
  final double[] determinant;
  /**
   * Flat per-element-node layout where entry 8 * element + k belongs to node k of that element;
   * y8n, z8n, dvdx, dvdy, dvdz and the three output arrays use the same layout.
   */
  final double[] x8n;
  /**
   * Four rows of eight weights; row i1 weights the element's eight nodes when hourmodx, hourmody
   * and hourmodz are formed for pass i1.
   */
  final double[][] gamma;
  final double[] y8n;
  final double[] z8n;
  final double[] dvdx;
  final double[] dvdy;
  final double[] dvdz;
  /**
   * Scalar factor folded into the coefficient together with the constant 0.01.
   */
  final double hourglass;
  final double[] fxElem;
  final double[] fyElem;
  final double[] fzElem;
  public static final boolean $isWoven = true;
  
  LuleshParBenchmark$6(Domain domain, double[] determinant, double[] x8n, double[][] gamma, double[] y8n, double[] z8n, double[] dvdx, double[] dvdy, double[] dvdz, double hourglass, double[] fxElem, double[] fyElem, double[] fzElem)
  {
    this.domain = domain;this.determinant = determinant;this.x8n = x8n;this.gamma = gamma;this.y8n = y8n;this.z8n = z8n;this.dvdx = dvdx;this.dvdy = dvdy;this.dvdz = dvdz;this.hourglass = hourglass;this.fxElem = fxElem;this.fyElem = fyElem;this.fzElem = fzElem;
  }
  
  /**
   * Scratch arrays are local to each call, so the instance keeps no per-call state in its fields.
   */
  public void apply(Integer i2, Fiber fiber) throws SuspendableException {
    double[] hgfx = new double[8];
    double[] hgfy = new double[8];
    double[] hgfz = new double[8];
    
    // hourglassAmK[i1] holds node K's corrected weight for pass i1, so these arrays are indexed by
    // pass, not by node.
    double[] hourglassAm0 = new double[4];
    double[] hourglassAm1 = new double[4];
    double[] hourglassAm2 = new double[4];
    double[] hourglassAm3 = new double[4];
    double[] hourglassAm4 = new double[4];
    double[] hourglassAm5 = new double[4];
    double[] hourglassAm6 = new double[4];
    double[] hourglassAm7 = new double[4];
    
    double[] xd1 = new double[8];
    double[] yd1 = new double[8];
    double[] zd1 = new double[8];
    
    int[] elemToNode = domain.nodelist(i2);
    // Example: element 3 gives i3 = 24, so this element uses slots 24 to 31 of every flat array.
    int i3 = 8 * i2.intValue();
    // A zero determinant makes volinv infinite and volume13 zero, so the outputs become
    // non-finite.
    double volinv = 1.0D / determinant[i2.intValue()];
    
    // Each pass first takes the dot product of the element's coordinates with gamma row i1, then
    // subtracts from each gamma weight the gradient-weighted sum of those products, times volinv.
    for (int i1 = 0; i1 < 4; i1++) {
      double hourmodx = x8n[i3] * gamma[i1][0] + x8n[(i3 + 1)] * gamma[i1][1] + x8n[(i3 + 2)] * gamma[i1][2] + x8n[(i3 + 3)] * gamma[i1][3] + x8n[(i3 + 4)] * gamma[i1][4] + x8n[(i3 + 5)] * gamma[i1][5] + x8n[(i3 + 6)] * gamma[i1][6] + x8n[(i3 + 7)] * gamma[i1][7];
      



      double hourmody = y8n[i3] * gamma[i1][0] + y8n[(i3 + 1)] * gamma[i1][1] + y8n[(i3 + 2)] * gamma[i1][2] + y8n[(i3 + 3)] * gamma[i1][3] + y8n[(i3 + 4)] * gamma[i1][4] + y8n[(i3 + 5)] * gamma[i1][5] + y8n[(i3 + 6)] * gamma[i1][6] + y8n[(i3 + 7)] * gamma[i1][7];
      



      double hourmodz = z8n[i3] * gamma[i1][0] + z8n[(i3 + 1)] * gamma[i1][1] + z8n[(i3 + 2)] * gamma[i1][2] + z8n[(i3 + 3)] * gamma[i1][3] + z8n[(i3 + 4)] * gamma[i1][4] + z8n[(i3 + 5)] * gamma[i1][5] + z8n[(i3 + 6)] * gamma[i1][6] + z8n[(i3 + 7)] * gamma[i1][7];
      



      hourglassAm0[i1] = (gamma[i1][0] - volinv * (dvdx[i3] * hourmodx + dvdy[i3] * hourmody + dvdz[i3] * hourmodz));
      
      hourglassAm1[i1] = (gamma[i1][1] - volinv * (dvdx[(i3 + 1)] * hourmodx + dvdy[(i3 + 1)] * hourmody + dvdz[(i3 + 1)] * hourmodz));
      
      hourglassAm2[i1] = (gamma[i1][2] - volinv * (dvdx[(i3 + 2)] * hourmodx + dvdy[(i3 + 2)] * hourmody + dvdz[(i3 + 2)] * hourmodz));
      
      hourglassAm3[i1] = (gamma[i1][3] - volinv * (dvdx[(i3 + 3)] * hourmodx + dvdy[(i3 + 3)] * hourmody + dvdz[(i3 + 3)] * hourmodz));
      
      hourglassAm4[i1] = (gamma[i1][4] - volinv * (dvdx[(i3 + 4)] * hourmodx + dvdy[(i3 + 4)] * hourmody + dvdz[(i3 + 4)] * hourmodz));
      
      hourglassAm5[i1] = (gamma[i1][5] - volinv * (dvdx[(i3 + 5)] * hourmodx + dvdy[(i3 + 5)] * hourmody + dvdz[(i3 + 5)] * hourmodz));
      
      hourglassAm6[i1] = (gamma[i1][6] - volinv * (dvdx[(i3 + 6)] * hourmodx + dvdy[(i3 + 6)] * hourmody + dvdz[(i3 + 6)] * hourmodz));
      
      hourglassAm7[i1] = (gamma[i1][7] - volinv * (dvdx[(i3 + 7)] * hourmodx + dvdy[(i3 + 7)] * hourmody + dvdz[(i3 + 7)] * hourmodz));
    }
    

    double ss1 = domain.ss(i2.intValue());
    double mass1 = domain.elemMass(i2.intValue());
    double volume13 = Math.cbrt(determinant[i2.intValue()]);
    
    int n0si2 = elemToNode[0];
    int n1si2 = elemToNode[1];
    int n2si2 = elemToNode[2];
    int n3si2 = elemToNode[3];
    int n4si2 = elemToNode[4];
    int n5si2 = elemToNode[5];
    int n6si2 = elemToNode[6];
    int n7si2 = elemToNode[7];
    
    // Velocity slot k comes from node k of the element's node list, which pairs it with
    // hourglassAmK.
    xd1[0] = domain.xd(n0si2);
    xd1[1] = domain.xd(n1si2);
    xd1[2] = domain.xd(n2si2);
    xd1[3] = domain.xd(n3si2);
    xd1[4] = domain.xd(n4si2);
    xd1[5] = domain.xd(n5si2);
    xd1[6] = domain.xd(n6si2);
    xd1[7] = domain.xd(n7si2);
    
    yd1[0] = domain.yd(n0si2);
    yd1[1] = domain.yd(n1si2);
    yd1[2] = domain.yd(n2si2);
    yd1[3] = domain.yd(n3si2);
    yd1[4] = domain.yd(n4si2);
    yd1[5] = domain.yd(n5si2);
    yd1[6] = domain.yd(n6si2);
    yd1[7] = domain.yd(n7si2);
    
    zd1[0] = domain.zd(n0si2);
    zd1[1] = domain.zd(n1si2);
    zd1[2] = domain.zd(n2si2);
    zd1[3] = domain.zd(n3si2);
    zd1[4] = domain.zd(n4si2);
    zd1[5] = domain.zd(n5si2);
    zd1[6] = domain.zd(n6si2);
    zd1[7] = domain.zd(n7si2);
    
    // Example: hourglass 3, ss1 2, mass1 5 and determinant 8 give volume13 2, so the coefficient
    // is -3 * 0.01 * 2 * 5 / 2 = -0.15.
    double coefficient = -hourglass * 0.01D * ss1 * mass1 / volume13;
    
    // hgfx, hgfy and hgfz start as zeros, so any slot this call leaves untouched is copied out as
    // zero.
    LuleshParBenchmark.calcElemFBHourglassForce(xd1, yd1, zd1, hourglassAm0, hourglassAm1, hourglassAm2, hourglassAm3, hourglassAm4, hourglassAm5, hourglassAm6, hourglassAm7, coefficient, hgfx, hgfy, hgfz);
    



    // The element's eight slots are overwritten, not added to, so a repeated call for the same
    // element replaces its earlier output.
    fxElem[(i3 + 0)] = hgfx[0];
    fxElem[(i3 + 1)] = hgfx[1];
    fxElem[(i3 + 2)] = hgfx[2];
    fxElem[(i3 + 3)] = hgfx[3];
    fxElem[(i3 + 4)] = hgfx[4];
    fxElem[(i3 + 5)] = hgfx[5];
    fxElem[(i3 + 6)] = hgfx[6];
    fxElem[(i3 + 7)] = hgfx[7];
    
    fyElem[(i3 + 0)] = hgfy[0];
    fyElem[(i3 + 1)] = hgfy[1];
    fyElem[(i3 + 2)] = hgfy[2];
    fyElem[(i3 + 3)] = hgfy[3];
    fyElem[(i3 + 4)] = hgfy[4];
    fyElem[(i3 + 5)] = hgfy[5];
    fyElem[(i3 + 6)] = hgfy[6];
    fyElem[(i3 + 7)] = hgfy[7];
    
    fzElem[(i3 + 0)] = hgfz[0];
    fzElem[(i3 + 1)] = hgfz[1];
    fzElem[(i3 + 2)] = hgfz[2];
    fzElem[(i3 + 3)] = hgfz[3];
    fzElem[(i3 + 4)] = hgfz[4];
    fzElem[(i3 + 5)] = hgfz[5];
    fzElem[(i3 + 6)] = hgfz[6];
    fzElem[(i3 + 7)] = hgfz[7];
  }
  
  /**
   * The fiber-less overloads do no work except calling errNotWoven, so the computation runs only
   * through the Fiber overloads.
   */
  public void apply(Integer integer)
    throws SuspendableException
  {
    KilimTask.errNotWoven();
  }
  
  // Woven entry point; stores a resume state when the call pauses.
  @Override
  public void apply(Object x0, Fiber fiber)
    throws SuspendableException
  {
    LuleshParBenchmark$6 target;
    Integer integer;
    // pc 0 is a fresh call that takes x0 as the index. pc 1 is a resume: the index is not
    // restored, and null is passed. Any other pc calls wrongPC and, if that returns, falls through
    // into the resume branch.
    switch (fiber.pc) {
      case 0:
        target = this;
        integer = (Integer) x0;
        break;
      default:
        fiber.wrongPC();
      case 1:
        target = this;
        integer = null;
        break;
    }
    target.apply(integer, fiber.down());
    // up() reports how the body ended. 2 saves a State with pc 1, so the next call takes the
    // resume branch; 3 and every other value just return.
    switch (fiber.up()) {
      case 2:
        {
          State state = new State();
          state.self = this;
          state.pc = 1;
          fiber.setState(state);
          return;
        }
      case 3:
        return;
      default:
        return;
    }
  }
  
  @Override
  public void apply(Object o)
    throws SuspendableException
  {
    KilimTask.errNotWoven();
  }
}
