/*
 * Runs one worker of a block-parallel partition. The worker takes an id from the shared OBJ and
 * claims a left and a right block. It neutralizes them against each other and claims a new block
 * on whichever side runs out, until a claim fails. Settled elements are added up locally and added
 * to the shared counters once at the end. Whichever block is still partly processed stays recorded
 * under the id, so addRemainingForAll can collect it.
 */
package edu.belsara.hj.benchmarks.simt;

import edu.belsara.hj.api.HjSuspendingProcedureInt2D;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

class QuickSortBlockBenchmark$3$1 extends HjSuspendingProcedureInt2D {

    final QuickSortBlockBenchmark$3 parent;
    public static final boolean $isWoven = true;

    QuickSortBlockBenchmark$3$1(QuickSortBlockBenchmark$3 owner) { super(); parent = owner; }
    @Override
    public void apply(int ss, int ee) throws SuspendableException { KilimTask.errNotWoven(); }
    @Override
    public void apply(int ss, int ee, Fiber fiber) throws SuspendableException {
            
                    // Local tallies of elements settled on each side. They reach the atomic
                    // counters once after the loop rather than once per block.
                    int myLeftCounter = 0;
                    int myRightCounter = 0;
                    QuickSortBlockBenchmark.OBJ partCommonL = parent.partCommon;
                    // The id picks this worker's slots in startL, szL, startR and szR, and every
                    // update below goes through those slots.
                    final int myId = partCommonL.giveMeId();
                    boolean validLeft = partCommonL.giveMeLeft(myId);
                    boolean validRight = partCommonL.giveMeRight(myId);
                    while (validLeft && validRight) {
                        // The left block is at parent.startL with szL elements and the right block
                        // at startR with szR elements. A negative result means both blocks were
                        // used up.
                        final int index = this.parent.benchmark.neutralize(this.parent.array, partCommonL.startL[myId], partCommonL.szL[myId], partCommonL.startR[myId], partCommonL.szR[myId], parent.pivot);
                        if (index < 0) {
                            // ho esaurito tutto il blocco di sinistra e di destra, 
                            // quindi provo a prendere un nuovo blocco di destra e di sinistra.
                            myLeftCounter = myLeftCounter + partCommonL.szL[myId];
                            myRightCounter = myRightCounter + partCommonL.szR[myId];
                            validLeft = partCommonL.giveMeLeft(myId);
                            validRight = partCommonL.giveMeRight(myId);
                        } else if (index <= partCommonL.startL[myId] + partCommonL.szL[myId] - 1) {
                            // ho esaurito tutto il blocco di destra, provo a prenderne uno nuovo
                            // e utilizzo quello di sinistra. 
                            myRightCounter = myRightCounter + partCommonL.szR[myId];
                            // The right block is done, and the left block is settled up to index
                            // and resumes there. For example, startL 1000, szL 500 and index 1200
                            // add 200 to the left tally and leave 300 elements starting at 1200.
                            myLeftCounter = myLeftCounter + (index - partCommonL.startL[myId]);
                            partCommonL.szL[myId] = partCommonL.szL[myId] - (index - partCommonL.startL[myId]);
                            partCommonL.startL[myId] = index;
                            validRight = partCommonL.giveMeRight(myId);
                        } else {
                            // The left block is done, and the right block shrinks the same way, so
                            // its next scan starts at index.
                            myLeftCounter = myLeftCounter + partCommonL.szL[myId];
                            myRightCounter = myRightCounter + (index - partCommonL.startR[myId]);
                            partCommonL.szR[myId] = partCommonL.szR[myId] - (index - partCommonL.startR[myId]);
                            partCommonL.startR[myId] = index;
                            // ho esaurito tutto il blocco di sinistra, provo a prenderne uno nuovo
                            // e utilizzo quello di destra.
                            validLeft = partCommonL.giveMeLeft(myId);
                        }
                    }
                    partCommonL.incrementLeftCounter(myLeftCounter);
                    partCommonL.incrementRightCounter(myRightCounter);

                    // At least one claim has failed at this point. The failed side is marked -1,
                    // while a side that still holds a partly processed block keeps its start and
                    // size.
                    if (!validLeft && !validRight) {
                        partCommonL.startL[myId] = -1;
                        partCommonL.startR[myId] = -1;
                    } else if (!validRight) {
                        partCommonL.startR[myId] = -1;
                    } else {
                        partCommonL.startL[myId] = -1;
                    }
    }
    
}
