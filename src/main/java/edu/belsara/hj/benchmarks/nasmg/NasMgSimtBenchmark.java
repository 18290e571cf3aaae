/*
 * Runs the NAS MG multigrid benchmark on the HJlib SIMT runtime, with every grid routine written
 * in Kilim-woven form so that a paused fiber can re-enter it at the call it left. initialize reads
 * the options and builds an MG whose sizes come from the class letter and, when the file exists,
 * from a binary input file. runIteration drives MG.run, which makes a warm-up P-cycle, resets the
 * data and then runs niter P-cycles, each followed by a residual. Each Master routine runs a Step
 * task that splits z-planes across asyncSimt workers inside a finish. cleanupIteration checks the
 * residual norm, writes a report and rebuilds the grid.
 */
package edu.belsara.hj.benchmarks.nasmg;

import edu.belsara.hj.Module1;
import edu.belsara.hj.ModuleS;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.HjSuspendingProcedureInt2D;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.S_I;
import edu.belsara.kilim.S_O2I3;
import edu.belsara.kilim.S_O3I3;
import edu.belsara.kilim.S_O3I4;
import edu.belsara.kilim.S_OI4;
import edu.belsara.kilim.State;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * HJlib SIMT based implementation of the NAS Parallel MG Benchmark.
 */
public class NasMgSimtBenchmark extends Benchmark {


    /**
     * Default file names, replaced by -in and -out. MG.initialize reads inputFile and falls back
     * to the compiled sizes when it does not exist; printOutput writes its report to outputFile.
     */
    private String inputFile = "inputNasMg.txt";
    private String outputFile = "outputNasMg.txt";

    /**
     * Set by -ver or -verify. When true, outputVerifier prints the result and throws an Error
     * unless the check succeeded.
     */
    private boolean flag = false;



    /**
     * Requested problem class. The MG constructor accepts only S, W, A, B or C and throws an Error
     * for any other letter.
     */
    private char clss = 'S';
    
  
  
    /**
     * Grid state for the current run. initializeGrid replaces it before the first iteration and
     * again at the end of every cleanupIteration.
     */
    private MG mg;

    public static final boolean $isWoven = true;
    
    /**
     * Creates a new instance of the module.
     */
    private NasMgSimtBenchmark() {
        
    }

    public static void main(String[] args) {
        BenchmarkRunner.runBenchmark(args, new NasMgSimtBenchmark());
    }

    /**
     * Command line parameters should be passed to this method.
     * Key-value pairs are mapped into benchmark properties.
     *
     * @param args Command line parameters.
     */
    @Override
    public void initialize(String[] args) throws IOException {

        // select the SIMT runtime
        HjSystemProperty.runtime.setProperty("simt");

        // Options that take a value read args[i + 1] and then skip it with i++. Arguments that
        // match no option are ignored, so -class A -in data.bin sets clss to 'A' and inputFile to
        // data.bin.
        for (int i = 0; i < args.length; i++) {

            if ( args[i].equals("-ver") || args[i].equals("-verify"))  {
                flag = true;
            } else if (args[i].equals("-in")) {
                inputFile = args[i + 1];
                i++;
            } else if (args[i].equals("-out")) {
                outputFile = args[i + 1];
                i++;
            } else if (args[i].equals("-class")) {
                // Only the first character is used, and it is stored before the length check, so
                // -class BB leaves clss as 'B' and still aborts with an IOException.
                clss = args[i + 1].charAt(0);
                if (args[i + 1].length() > 1) {
                    throw new IOException("Expected class options: SWABC.");
                }
                i++;
            }
        }
    
        
        // Runs after the loop so that the MG sees the final clss and inputFile values.
        initializeGrid();

    
    }
    
    /**
     * Initializes the Grid.
     * 
     * @throws IOException on any error initializing the Grid
     */
    private void initializeGrid() throws IOException {
        // The constructor fixes the level counts and array sizes for the class. initialize may
        // then change lt, niter and the recorded class from the input file.
        mg = new MG(clss);
        mg.initialize();
        

    }


    

    /**
     * Prints the invocation parameters of the application.
     */
    @Override
    public void printArgInfo() {

        System.out.println(" NAS Parallel Benchmarks HJLib version (based on NPB3_0_HJ)");
    
        System.out.printf("%25s = %-10s \n", "inputFile", inputFile);
        System.out.printf("%25s = %-10s \n", "outputFile", outputFile);
        System.out.printf("%25s = %-10s \n", "flag", flag);
        System.out.printf("%25s = %-10s \n", "class", clss);
    
        
    }

    /**
     * Executes a single iteration of the NAS Parallel MG Benchmark.
     * 
     * @param fiber the Kilim fiber of the running task
     * @throws SuspendableException
     */
    @Override
    public void runIteration (Fiber fiber) throws SuspendableException{
        MG mg;
        // Woven entry. pc 0 is a fresh call and uses the current mg field. pc 1 is a resume and
        // takes the MG instance that the fiber recorded as callee.
        switch (fiber.pc) {
            case 0:
                mg = this.mg;
                break;
            default:
                fiber.wrongPC();
            case 1:
                mg = (MG) fiber.getCallee();
                break;
        }
    	// down() passes the fiber into the callee frame, and up() then reports how the call ended.
    	// On status 2 the callee paused, so this frame stores a State with pc 1 so that a later
    	// call re-enters at mg.run. On 3 it returns without storing anything. On any other status
    	// the run has completed.
    	mg.run(fiber.down());
        switch (fiber.up()) {
            case 2: {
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
    public void runIteration() throws SuspendableException {
        // Plain overload; calling it raises the not-woven error, so runs must go through the Fiber
        // form.
        KilimTask.errNotWoven();
    }

    /**
     * Cleans up data structures between iterations.
     *
     * @param lastIter Flag to indicate last iteration.
     * @param totalTimeInMillis Execution time in milliseconds.
     */
    @Override
    public void cleanupIteration(boolean lastIter, double totalTimeInMillis) {
    
        try {
            // printOutput calls outputVerifier first, so verified is current when the report's
            // verification row is written. Only IOException is caught here; an Error from a failed
            // check under -verify propagates out of this method.
            mg.printOutput(outputFile);
        } catch (IOException e) {
            e.printStackTrace();
        } 
        if (flag){
            // With -verify, outputVerifier runs a second time after the report has been written.
            mg.outputVerifier();
        }

        try {
            // Rebuilding the MG gives the next iteration new arrays and repeats the input-file
            // reading and class detection. Any IOException is only printed.
            initializeGrid();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    
  /**
   * Holds all grid data and the woven multigrid routines. u and r each pack every level into one
   * array at offset ir[k]. Level k has m1[k] × m2[k] × m3[k] points: its edge plus one border
   * layer on each side. v holds only the finest grid. Levels run from 0, the coarsest, to lt - 1,
   * the finest.
   */
  class MG{
      /**
       * Upper bound on the number of levels. It sizes the per-level arrays, and initialize exits
       * if the input file asks for more.
       */
      public static final int maxlevel = 11;
      /*---Grid-Size-Related Parameters----------------------------------------*/
      private final int nx_default;
      private final int ny_default;
      private final int nz_default;
      private final int nit_default;
      /**
       * lm equals log2 of the class's edge length, for example 5 for 32 and 9 for 512. It feeds
       * nm, nr and the size checks below.
       */
      private final int lm ;
      private final int lt_default;

  /*---Fixed Model Parameters----------------------------------------------*/
      

      private final int ndim1;
      private final int ndim2;
      private final int ndim3;

      /**
       * Bordered edge of the finest grid; each kernel call gets scratch rows of nm + 1 doubles.
       * For class S, lm = 5 gives nm = 2 + 32 = 34.
       */
      final int nm;

      /**
       * Points of the bordered finest grid and the length of v. For S this is 34 × 34 × 34 =
       * 39304.
       */
      private final int nv;

      /**
       * Length of u and r, large enough for all levels packed together. For S it is 8 × (39304 +
       * 1156 + 170 + 35) / 7 = 46474 in integer division, while the five levels occupy 39304 +
       * 5832 + 1000 + 216 + 64 = 46416 points.
       */
      private final int nr;
      private final int nm2;
  /*-------------------------------------------------------------------------*/
      private final int[] nx = new int[maxlevel];
      private final int[] ny = new int[maxlevel];
      private final int[] nz = new int[maxlevel]; 

      /**
       * ir[k] is where level k starts in u and r, and m1..m3 are that level's bordered dimensions.
       * All of them are filled by setup.
       */
      private final int[] ir = new int[maxlevel];
      private final int[] m1 = new int[maxlevel];
      private final int[] m2 = new int[maxlevel];
      private final int[] m3 = new int[maxlevel];

      /**
       * v receives the values from zran3, r the residuals, and u the smoother's output at each
       * level.
       */
      final double[] u;
      final double[] v;
      final double[] r;
      /**
       * a holds the stencil coefficients handed to the residual kernel. c holds the coefficients
       * handed to the smoother, chosen per class in the constructor.
       */
      final double[] a;
      final double[] c;



      

      /**
       * Absolute tolerance for comparing the final norm with the class's reference value.
       */
      private final double epsilon = 1.0e-8;

      /**
       * lt is the number of levels in use. lb is the lowest level that restriction reaches; setup
       * sets it to 1, so only level lb - 1 = 0 is smoothed without further restriction.
       */
      public int lt;
      public int lb;
      /**
       * Interior bounds of the finest grid on each axis. setup writes them, and zran3 uses them to
       * place and report points.
       */
      int is1;
      int is2;
      int is3;
      int ie1;
      int ie2;
      int ie3;
      /**
       * Number of timed P-cycles that run(Fiber) performs after its warm-up.
       */
      int niter;
      
      /**
       * Passed unchanged to every asyncSimt call; initialize sets them to 1 and 8.
       */
      long workInMs;
      int maxNumThreads;

      private double rnmu;
      
    /*
     * Local grid dimensions.
     */
    private int n1;
    private int n2;
    private int n3;

    /*
     * Flag variable to indicate if verification check is successful
     */
    private int verified;

    /**
     * Class used for verification. It starts as the requested letter, but initialize can replace
     * it with another letter or with 'U', based on the input file's sizes.
     */
    private char CLASS;

    public static final boolean $isWoven = true;

      /**
       * Every branch must assign each final size field, so an unknown letter throws an Error
       * before any array is allocated.
       */
      public MG(char clss) {

            CLASS = clss;
            switch(CLASS) {
                case 'S':
                    nz_default = 32;
                    ny_default = 32;
                    nx_default = 32;
                    nit_default = 4;
                    lm          = 5;
                    lt_default =   5;
                    // The S branch also sets lt and niter here; both are overwritten below with
                    // the same values.
                    lt              =   5;
                    ndim3       =   5;
                    ndim2       =   5;
                    ndim1       =   5;
                    
                    niter = nit_default;
                    break;
                case 'W':
                    nz_default = 64;
                    ny_default = 64;
                    nx_default = 64;
                    nit_default = 40;
                    lm          = 6;
                    lt_default =   6;
                    ndim3       =   6;
                    ndim2       =   6;
                    ndim1       =   6;
                    break;
                case 'A':
                    nz_default = 256;
                    ny_default = 256;
                    nx_default = 256;
                    nit_default = 4;
                    lm          = 8;
                    lt_default =   8;
                    ndim3       =   8;
                    ndim2       =   8;
                    ndim1       =   8;
                    break;
                case 'B':
                    nz_default = 256;
                    ny_default = 256;
                    nx_default = 256;
                    nit_default = 20;
                    lm          = 8;
                    lt_default =   8;
                    ndim3       =   8;
                    ndim2       =   8;
                    ndim1       =   8;
                    break;
                case 'C':
                    nz_default = 512;
                    ny_default = 512;
                    nx_default = 512;
                    nit_default = 20;
                    lm          = 9;
                    lt_default =   9;
                    ndim3       =   9;
                    ndim2       =   9;
                    ndim1       =   9;
                    break;
                default:
                    throw new Error("Class must be one of SWABC");
            }

            lt = lt_default;
            niter = nit_default;

            // Only the finest level's size is known at this point; setup derives the coarser sizes
            // from it.
            nx[lt - 1] = nx_default;
            ny[lt - 1] = ny_default;
            nz[lt - 1] = nz_default;

            nm = 2 + (1 << lm);
            nv = (2 + (1 << ndim1))*(2 + (1 << ndim2))*(2 + (1 << ndim3));

            nr = (8*(nv + nm*nm + 5*nm + 7*lm))/7;
            nm2 = 2 * nm * nm;

            // r and u share length nr because both hold every level, while v only needs the finest
            // grid.
            r = new double[nr];

            v = new double[nv];

            u = new double[nr];

            /*-------------------------------------------------------------------------*/
            a = new double[]{-8.0/3.0, 0.0, 1.0/6.0, 1.0/12.0};

            // S, W and A use the first set of smoother coefficients; B and C use the second set.
            if (CLASS=='A' || CLASS=='S' || CLASS=='W') {

                c = new double[]{-3.0/8.0, 1.0/32.0, -1.0/64.0, 0.0};

            } else {
                c = new double[]{-3.0/17.0, 1.0 / 33.0, -1.0/61.0, 0.0};
            }
      
      }
      
      /**
       * Reads optional run parameters and derives CLASS. lnx, lny and lnz default to 32 and serve
       * only to classify the run; the grid sizes stay at the compiled defaults of the
       * constructor's class.
       */
      public void initialize()  {


          /*-----------------------------------------------------------------------*/
        	int lnx = 32;
      	  	int lny = 32;
      	  	int lnz = 32;
      	  	
          /*----------------------------------------------------------------------------*/
              File f2 = new File(inputFile);

              if (f2.exists()) { 
                  System.out.println("Reading from input file " + inputFile);

                  // The file is binary: five big-endian ints read through DataInputStream in the
                  // order lt, lnx, lny, lnz, niter. A read error is reported, and the values read
                  // up to that point are kept.
                  try (FileInputStream fis = new FileInputStream(f2)) {
                      DataInputStream datafile = new DataInputStream(fis);
                      lt     = datafile.readInt();
                      // Asking for more levels than the per-level arrays hold ends the process
                      // with status 0.
                      if (lt > maxlevel) {
                          System.out.println("lt="+lt+" Maximum allowable = "+maxlevel);
                          System.exit(0);
                      }
                      // Records the finest size again at the position of the new lt. The entry at
                      // the constructor's lt stays as it was.
                      nx[lt - 1] = nx_default;
                      ny[lt - 1] = ny_default;
                      nz[lt - 1] = nz_default;
                      lnx = datafile.readInt();
                      lny = datafile.readInt();
                      lnz = datafile.readInt();
                      niter    = datafile.readInt();
                  } catch (Exception  e) {
                      System.err.println("Error reading from file " + inputFile);

                  }

                  // The run is classified by cube edge and iteration count. For example, a 64 cube
                  // with 40 iterations is W. A non-cube or an unknown pair gives 'U', which verify
                  // reports as not performed. A and S both use 4 iterations and differ only in
                  // edge length.
                  if ((lnx == lny) && (lnx== lnz)) {
                      if ((lnx==32) && (niter==4)) {
                          CLASS = 'S';
                      } else if ((lnx==64) && (niter==40)) {
                          CLASS = 'W';
                      } else if ((lnx==256) && (niter==20)) {
                          CLASS = 'B';
                      } else if ((lnx==512) && (niter==20)) {
                          CLASS = 'C';
                      } else if ((lnx==256) && (niter==4)) {
                          CLASS = 'A';
                      } else {
                          CLASS = 'U';
                      }
                  } else {
                      CLASS= 'U';
                  }
              } else {
                  System.out.println(" No input file " + inputFile + ", Using compiled defaults");
              }
          
            System.out.println(" Size:  " + nx[lt-1] + "x" + ny[lt-1] + "x" + nz[lt-1] + " Iterations:   " + niter);

            workInMs=1;

            maxNumThreads=8;
          
      }
    
      /**
       * Woven driver of the whole solve, written as a step machine so that each suspending call
       * can be resumed. A fresh entry sets up the levels, zeroes u and fills v with zran3. Step 1
       * is a residual, 2 a warm-up P-cycle and 3 a residual. A reset of u and v follows, then the
       * residual in step 4. Finally step 5, a P-cycle, and step 6, a residual, repeat while it
       * counts from 1 to niter.
       */
      public void run(Fiber fiber)throws SuspendableException {

        int it = 0;
        int step;
        // arguments of the next call; left empty when resuming a paused call
        double[] argU = null;
        double[] argV = null;
        double[] argR = null;
        int argN1 = 0;
        int argN2 = 0;
        int argN3 = 0;
        // A resume takes its step from the saved pc. The arg variables stay empty because the
        // resumed callee restores its own arguments from its saved state.
        switch (fiber.pc) {
            case 0: {
                    // setup returns the finest bordered sizes through this array and also fills
                    // the per-level sizes and offsets.
                    int[] nsizes = new int[3];

                    setup(nsizes);

                    n1 = nsizes[0];
                    n2 = nsizes[1];
                    n3 = nsizes[2];

                    MgCompute.zero3(u, 0, n1, n2, n3);

                    zran3(v, n1, n2, n3, nx[lt - 1], ny[lt - 1]);

                    argU = u;
                    argV = v;
                    argR = r;
                    argN1 = n1;
                    argN2 = n2;
                    argN3 = n3;
                    step = 1;
                    break;
            }
            default:
                    fiber.wrongPC();
            case 1:
                    step = 1;
                    break;
            case 2: case 3: case 4: case 5: case 6:
                    step = fiber.pc;
                    break;
        }

        while (true) {
            switch (step) {
                // Loop test. it is 1 after step 4, so the cycle body runs niter times; with niter
                // = 4, it takes the values 1 to 4 and the loop ends when it reaches 5.
                case 0:
                    // main iteration loop
                    if (it > niter) {
                        return;
                    }
                    argU = u;
                    argV = v;
                    argR = r;
                    argN1 = n1;
                    argN2 = n2;
                    argN3 = n3;
                    step = 5;
                    continue;
                case 1:
                    residMaster(argU, argV, argR, 0, argN1, argN2, argN3, fiber.down());
                    switch (fiber.up()) {
                        // Steps 1 to 4 run before it holds a value, so they save only a plain
                        // State whose pc selects the step.
                        case 2: {
                            State state = new State();
                            state.self = this;
                            state.pc = 1;
                            fiber.setState(state);
                            return;
                        }
                        case 3:
                            return;
                        default:
                            break;
                    }
                    argU = u;
                    argV = v;
                    argR = r;
                    argN1 = n1;
                    argN2 = n2;
                    argN3 = n3;
                    step = 2;
                    continue;
                case 2:
                    // Warm-up P-cycle. The reset after step 3 discards its result.
                    mg3Pmaster(argU, argV, argR, argN1, argN2, argN3, fiber.down());
                    switch (fiber.up()) {
                        case 2: {
                            State state = new State();
                            state.self = this;
                            state.pc = 2;
                            fiber.setState(state);
                            return;
                        }
                        case 3:
                            return;
                        default:
                            break;
                    }
                    argU = u;
                    argV = v;
                    argR = r;
                    argN1 = n1;
                    argN2 = n2;
                    argN3 = n3;
                    step = 3;
                    continue;
                case 3:
                    residMaster(argU, argV, argR, 0, argN1, argN2, argN3, fiber.down());
                    switch (fiber.up()) {
                        case 2: {
                            State state = new State();
                            state.self = this;
                            state.pc = 3;
                            fiber.setState(state);
                            return;
                        }
                        case 3:
                            return;
                        default:
                            break;
                    }
                    // reset the grid after the warm-up pass
                    MgCompute.zero3(u, 0, n1, n2, n3);

                    zran3(v, n1, n2, n3, nx[lt - 1], ny[lt - 1]);

                    argU = u;
                    argV = v;
                    argR = r;
                    argN1 = n1;
                    argN2 = n2;
                    argN3 = n3;
                    step = 4;
                    continue;
                case 4:
                    // Initial residual of the freshly reset grid; after it the timed loop starts
                    // with it = 1.
                    residMaster(argU, argV, argR, 0, argN1, argN2, argN3, fiber.down());
                    switch (fiber.up()) {
                        case 2: {
                            State state = new State();
                            state.self = this;
                            state.pc = 4;
                            fiber.setState(state);
                            return;
                        }
                        case 3:
                            return;
                        default:
                            break;
                    }
                    it = 1;
                    step = 0;
                    continue;
                case 5:
                    mg3Pmaster(argU, argV, argR, argN1, argN2, argN3, fiber.down());
                    switch (fiber.up()) {
                        // Status 1 means this frame was resumed and the call has now finished, so
                        // the loop counter is reloaded from the S_I state stored when the call
                        // paused.
                        case 1:
                            it = ((S_I) fiber.curState).f0;
                            break;
                        // Steps 5 and 6 are inside the loop, so their pause state also carries it
                        // in f0.
                        case 2: {
                            S_I state = new S_I();
                            state.self = this;
                            state.pc = 5;
                            state.f0 = it;
                            fiber.setState(state);
                            return;
                        }
                        case 3:
                            return;
                        default:
                            break;
                    }
                    argU = u;
                    argV = v;
                    argR = r;
                    argN1 = n1;
                    argN2 = n2;
                    argN3 = n3;
                    step = 6;
                    continue;
                default:
                    // default handles step 6, the residual that ends each cycle. it is incremented
                    // only after this call completes, so a pause here repeats the same cycle
                    // number on resume.
                    residMaster(argU, argV, argR, 0, argN1, argN2, argN3, fiber.down());
                    switch (fiber.up()) {
                        case 1:
                            it = ((S_I) fiber.curState).f0;
                            break;
                        case 2: {
                            S_I state = new S_I();
                            state.self = this;
                            state.pc = 6;
                            state.f0 = it;
                            fiber.setState(state);
                            return;
                        }
                        case 3:
                            return;
                        default:
                            break;
                    }
                    it++;
                    step = 0;
                    continue;
            }
        }
        
      }
  
    
        public void run()throws SuspendableException {
            KilimTask.errNotWoven();
        }
        
        /**
         * Computes the L2 norm of the finest residual through MgCompute.norm2u3 and stores the
         * result of verify. The result is printed only when flag is set; in that case anything
         * other than success, including class 'U', throws an Error.
         */
        public void outputVerifier() {
            double rnm2 = MgCompute.norm2u3(r, n1, n2, n3, rnmu, nx[lt - 1], ny[lt - 1], nz[lt - 1]);
            verified = verify(rnm2);

            if (flag) {
                if (verified == 1) {
                    System.out.println(CLASS + ": Verification Successful");
                } else if (verified == 0) {
                    System.out.println(CLASS + ": Verification Failed");
                } else {
                    System.out.println(CLASS + ": Verification Not Performed");
                }

                if (verified != 1) {
                    throw new Error("Verification failed");
                }
            }
        }

        /**
         * Returns 1 when rnm2 is within epsilon of the reference value for CLASS, 0 when it is
         * not, and -1 for 'U'. The result is also kept in verified.
         */
        public int verify(double rnm2) {
            double verify_value = 0.0;
            if (CLASS != 'U') {
                if (CLASS == 'S') {
                    verify_value = 5.3077070057300e-05;
                } else if (CLASS == 'W') {
                    verify_value = 2.5039140643900e-18;
                } else if (CLASS == 'A') {
                    verify_value = 2.4333653090000e-06;
                } else if (CLASS == 'B') {
                    verify_value = 1.8005644013200e-06;
                } else if (CLASS == 'C') {
                    verify_value = 5.7067482629800e-07;
                }


                System.out.println(" L2 Norm is " + rnm2);


                // The test is absolute. For S, any norm between about 5.30671e-05 and 5.30871e-05
                // passes.
                if (Math.abs(rnm2 - verify_value) < epsilon) {
                    verified = 1;
                    System.out.println(" Deviation is   " + (rnm2 - verify_value));
                } else {
                    verified = 0;
                    System.out.println(" The correct L2 Norm is " + verify_value);
                }
            } else {
                verified = -1;
                System.out.println(" Problem size unknown");
            }
            return verified;
        }
        
        /**
         * Writes a framed text report of class, size, iterations and verification status to
         * fileName. outputVerifier runs first so that verified is current.
         */
        public void printOutput(String fileName)throws IOException {
            
            outputVerifier();
            
            StringBuffer alloutputs = new StringBuffer();
            
            // Each row follows one pattern. The text is inserted before a padding buffer that ends
            // in '*', the result is cut to len characters, and a '*' with a newline is inserted at
            // index len - 1.
            StringBuffer outbuf = new StringBuffer("                                                               *");
            // len is the width of this first padding buffer, and every later row is cut to the
            // same length.
            int len = outbuf.length();

            String outline = new String("***** NAS Parallel Benchmarks HJLIB version (NPB3_0_HJ) MG ****");
            outbuf.insert(0, outline);
            outbuf.setLength(len);
            outbuf.insert(len-1,"*\n");
            alloutputs.append(outbuf.toString());

            outbuf = new StringBuffer("                                                   *");
            // Prints clss, the class requested on the command line, whereas verification uses
            // CLASS, which the input file may have changed.
            outline = new String("* Class             = "+ clss);
            outbuf.insert(0, outline);
            outbuf.setLength(len);
            outbuf.insert(len-1,"*\n");
            alloutputs.append(outbuf.toString());


            
            outbuf = new StringBuffer("                                                   *");
            // n2 and n3 are zero only before setup has run; in that case just the x size is
            // printed.
            if(n2==0 && n3==0) {
                outline = new String("* Size              = " + nx[lt-1]);
            }else{
                outline = new String("* Size              = " + nx[lt-1]+" X "+ny[lt-1]+" X "+nz[lt-1]);
            }
            outbuf.insert(0, outline);
            outbuf.setLength(len);
            outbuf.insert(len-1,"*\n");
            alloutputs.append(outbuf.toString());
            
            outbuf = new StringBuffer("                                                   *");
            outline = new String("* Iterations        = " + niter);
            outbuf.insert(0, outline);
            outbuf.setLength(len);
            outbuf.insert(len-1,"*\n");
            alloutputs.append(outbuf.toString());
            
            outbuf = new StringBuffer("                                                   *");
            outline = new String("* Operation type    = floating point");
            outbuf.insert(0, outline);
            outbuf.setLength(len);
            outbuf.insert(len-1,"*\n");
            alloutputs.append(outbuf.toString());
  
            outbuf = new StringBuffer("                                                   *");
            if(verified == 1) {
                outline = new String("* Verification      = Successful");
            } else if(verified == 0) {
                outline = new String("* Verification      = Failed");
            } else {
                outline = new String("* Verification      = Not Performed");
            }
            
            outbuf.insert(0, outline);
            outbuf.setLength(len);
            outbuf.insert(len-1,"*\n");
            alloutputs.append(outbuf.toString());

  
            outbuf = new StringBuffer("*                                                              *\n");
            alloutputs.append(outbuf.toString());

            outbuf = new StringBuffer("                                                   *");
            outline = new String("* Please send all errors/feedbacks to:");
            outbuf.insert(0, outline);
            outbuf.setLength(len);
            outbuf.insert(len-1,"*\n");
            alloutputs.append(outbuf.toString());
  
            outbuf = new StringBuffer("                                                   *");
            outline = new String("* NPB Working Team");
            outbuf.insert(0, outline);
            outbuf.setLength(len);
            outbuf.insert(len-1,"*\n");
            alloutputs.append(outbuf.toString());

            outbuf = new StringBuffer("                                                   *");
            outline = new String("* team@mg-bench.example");
            outbuf.insert(0, outline);
            outbuf.setLength(len);
            outbuf.insert(len-1,"*\n");
            alloutputs.append(outbuf.toString());

            outbuf = new StringBuffer("                                                   *");
            outline = new String("***************************************************************");
            outbuf.insert(0, outline);
            outbuf.setLength(len);
            outbuf.insert(len-1,"*\n");
            alloutputs.append(outbuf.toString());
            
            // The file is created or overwritten, and the writer is closed after the single write.
            java.io.Writer output = new BufferedWriter(new FileWriter(fileName));
            output.write(alloutputs.toString());
            output.close();
        }



    /**
     * multigrid P-cycle routine
     */

      public void mg3Pmaster(double []u,double []v,double []r,int n1,int n2,int n3, Fiber fiber)throws SuspendableException {

           // Woven P-cycle over levels lt - 1 down to 0 and back up, held as a step machine. Going
           // down, each k from lt - 1 to lb restricts r from level k to k - 1 (step 1). At the
           // bottom, u on level lb - 1 is zeroed and smoothed (step 2). Going up, each k from lb
           // to lt - 2 zeroes u, interpolates from k - 1 (3), recomputes r with v = r (4) and
           // smooths (5). The finest grid then gets interpolation (6), a residual against v (7)
           // and smoothing (8).
           int k = 0;
           int j;
           int step;
           // arguments of the next call; left empty when resuming a paused call
           double[] argA = null;
           double[] argB = null;
           double[] argC = null;
           int arg1 = 0;
           int arg2 = 0;
           int arg3 = 0;
           int arg4 = 0;
           int arg5 = 0;
           int arg6 = 0;
           int arg7 = 0;
           int arg8 = 0;
           // Resume points 1 to 8 map to the step that made the paused call. Step 9 makes no call,
           // so it is never a resume point.
           switch (fiber.pc)
           {
            case 0:
                k = lt - 1;
                step = 0;
                break;
            default:  fiber.wrongPC();
            case 1:
                step = 1;
                break;
            case 2: case 3: case 4: case 5: case 6: case 7: case 8:
                step = fiber.pc;
                break;
           }

           while (true) {
              switch (step) {
                // k counts down from lt - 1, and each pass through step 1 restricts one level and
                // decrements k. For S, with lt = 5 and lb = 1, this makes four restrictions.
                case 0:
                    /*--------------------------------------------------------------------
                    c down cycle.
                    c restrict the residual from the fine grid to the coarse
                    c-------------------------------------------------------------------*/
                    if (k >= lb) {
                        j = k - 1;
                        argA = r;
                        arg1 = ir[k];
                        arg2 = m1[k];
                        arg3 = m2[k];
                        arg4 = m3[k];
                        arg5 = ir[j];
                        arg6 = m1[j];
                        arg7 = m2[j];
                        arg8 = m3[j];
                        step = 1;
                    } else {
                        /*--------------------------------------------------------------------
                        c compute an approximate solution on the coarsest grid
                        c-------------------------------------------------------------------*/
                        int kk = lb - 1;
                        // Level kk = lb - 1 is reached only after every restriction, and its u is
                        // cleared before the smoother writes it.
                        MgCompute.zero3(u,ir[kk],m1[kk],m2[kk],m3[kk]);
                        argA = r;
                        arg1 = ir[kk];
                        argB = u;
                        arg2 = ir[kk];
                        arg3 = m1[kk];
                        arg4 = m2[kk];
                        arg5 = m3[kk];
                        step = 2;
                    }
                    continue;
                case 1:
                    rprj3Master(argA, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, fiber.down());
                    switch (fiber.up()) {
                        // Resumed and finished: u, v, r, n1..n3 and k are restored from the S_O3I4
                        // saved at the pause, because k is needed to continue the loop.
                        case 1: {
                            S_O3I4 curState = (S_O3I4) fiber.curState;
                            u = (double[]) curState.f0;
                            v = (double[]) curState.f1;
                            r = (double[]) curState.f2;
                            n1 = curState.f3;
                            n2 = curState.f4;
                            n3 = curState.f5;
                            k = curState.f6;
                            break;
                        }
                        case 2: {
                            S_O3I4 se1 = new S_O3I4();
                            se1.self = this;
                            se1.pc = 1;
                            se1.f0 = u;
                            se1.f1 = v;
                            se1.f2 = r;
                            se1.f3 = n1;
                            se1.f4 = n2;
                            se1.f5 = n3;
                            se1.f6 = k;
                            fiber.setState(se1);
                            return;
                        }
                        case 3:
                            return;
                        default:
                            break;
                    }
                    k--;
                    step = 0;
                    continue;
                case 2:
                    // Smooths the coarsest level, reading r and writing u at the same offset
                    // ir[kk].
                    psinvMaster(argA, arg1, argB, arg2, arg3, arg4, arg5, fiber.down());
                    switch (fiber.up()) {
                        case 1: {
                            // S_O3I3 carries no k because step 2 sets k to lb right after the
                            // call.
                            S_O3I3 curState = (S_O3I3) fiber.curState;
                            u = (double[]) curState.f0;
                            v = (double[]) curState.f1;
                            r = (double[]) curState.f2;
                            n1 = curState.f3;
                            n2 = curState.f4;
                            n3 = curState.f5;
                            break;
                        }
                        case 2: {
                            S_O3I3 se1 = new S_O3I3();
                            se1.self = this;
                            se1.pc = 2;
                            se1.f0 = u;
                            se1.f1 = v;
                            se1.f2 = r;
                            se1.f3 = n1;
                            se1.f4 = n2;
                            se1.f5 = n3;
                            fiber.setState(se1);
                            return;
                        }
                        case 3:
                            return;
                        default:
                            break;
                    }
                    k = lb;
                    step = 9;
                    continue;
                case 9:
                    // Up cycle. Every level from lb to lt - 2 gets interpolation, residual and
                    // smoothing; once k equals lt - 1, the final branch targets offset 0.
                    if (k < lt - 1) {
                        j = k - 1;
                        /*--------------------------------------------------------------------
                        c   prolongate from level k-1  to k
                        c-------------------------------------------------------------------*/
                        MgCompute.zero3(u,ir[k],m1[k],m2[k],m3[k]);
                        // interp reads coarse level j and writes finer level k, both inside u.
                        argA = u;
                        arg1 = ir[j];
                        arg2 = m1[j];
                        arg3 = m2[j];
                        arg4 = m3[j];
                        arg5 = ir[k];
                        arg6 = m1[k];
                        arg7 = m2[k];
                        arg8 = m3[k];
                        step = 3;
                    } else {
                        /*--------------------------------------------------------------------
                        c   prolongate onto the finest grid
                        c-------------------------------------------------------------------*/
                        j = lt - 2;
                        argA = u;
                        arg1 = ir[j];
                        arg2 = m1[j];
                        arg3 = m2[j];
                        arg4 = m3[j];
                        // The finest grid starts at offset 0, and its bordered sizes n1, n2 and n3
                        // equal m1..m3 at level lt - 1.
                        arg5 = 0;
                        arg6 = n1;
                        arg7 = n2;
                        arg8 = n3;
                        step = 6;
                    }
                    continue;
                case 3:
                    interpMaster(argA, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, fiber.down());
                    switch (fiber.up()) {
                        case 1: {
                            S_O3I4 curState = (S_O3I4) fiber.curState;
                            u = (double[]) curState.f0;
                            v = (double[]) curState.f1;
                            r = (double[]) curState.f2;
                            n1 = curState.f3;
                            n2 = curState.f4;
                            n3 = curState.f5;
                            k = curState.f6;
                            break;
                        }
                        case 2: {
                            S_O3I4 se1 = new S_O3I4();
                            se1.self = this;
                            se1.pc = 3;
                            se1.f0 = u;
                            se1.f1 = v;
                            se1.f2 = r;
                            se1.f3 = n1;
                            se1.f4 = n2;
                            se1.f5 = n3;
                            se1.f6 = k;
                            fiber.setState(se1);
                            return;
                        }
                        case 3:
                            return;
                        default:
                            break;
                    }
                    // Passing r as both v and r makes residMaster's v == r test true, so the
                    // kernel takes its right-hand side from the restricted r at this level.
                    argA = u;
                    argB = r;
                    argC = r;
                    arg1 = ir[k];
                    arg2 = m1[k];
                    arg3 = m2[k];
                    arg4 = m3[k];
                    step = 4;
                    continue;
                case 4:
                    residMaster(argA, argB, argC, arg1, arg2, arg3, arg4, fiber.down());
                    switch (fiber.up()) {
                        case 1: {
                            S_O3I4 curState = (S_O3I4) fiber.curState;
                            u = (double[]) curState.f0;
                            v = (double[]) curState.f1;
                            r = (double[]) curState.f2;
                            n1 = curState.f3;
                            n2 = curState.f4;
                            n3 = curState.f5;
                            k = curState.f6;
                            break;
                        }
                        case 2: {
                            S_O3I4 se1 = new S_O3I4();
                            se1.self = this;
                            se1.pc = 4;
                            se1.f0 = u;
                            se1.f1 = v;
                            se1.f2 = r;
                            se1.f3 = n1;
                            se1.f4 = n2;
                            se1.f5 = n3;
                            se1.f6 = k;
                            fiber.setState(se1);
                            return;
                        }
                        case 3:
                            return;
                        default:
                            break;
                    }
                    argA = r;
                    arg1 = ir[k];
                    argB = u;
                    arg2 = ir[k];
                    arg3 = m1[k];
                    arg4 = m2[k];
                    arg5 = m3[k];
                    step = 5;
                    continue;
                case 5:
                    psinvMaster(argA, arg1, argB, arg2, arg3, arg4, arg5, fiber.down());
                    switch (fiber.up()) {
                        case 1: {
                            S_O3I4 curState = (S_O3I4) fiber.curState;
                            u = (double[]) curState.f0;
                            v = (double[]) curState.f1;
                            r = (double[]) curState.f2;
                            n1 = curState.f3;
                            n2 = curState.f4;
                            n3 = curState.f5;
                            k = curState.f6;
                            break;
                        }
                        case 2: {
                            S_O3I4 se1 = new S_O3I4();
                            se1.self = this;
                            se1.pc = 5;
                            se1.f0 = u;
                            se1.f1 = v;
                            se1.f2 = r;
                            se1.f3 = n1;
                            se1.f4 = n2;
                            se1.f5 = n3;
                            se1.f6 = k;
                            fiber.setState(se1);
                            return;
                        }
                        case 3:
                            return;
                        default:
                            break;
                    }
                    // After smoothing level k, the cycle moves one level finer and tests again in
                    // step 9.
                    k++;
                    step = 9;
                    continue;
                case 6:
                    interpMaster(argA, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, fiber.down());
                    switch (fiber.up()) {
                        case 1: {
                            S_O3I3 curState = (S_O3I3) fiber.curState;
                            u = (double[]) curState.f0;
                            v = (double[]) curState.f1;
                            r = (double[]) curState.f2;
                            n1 = curState.f3;
                            n2 = curState.f4;
                            n3 = curState.f5;
                            break;
                        }
                        case 2: {
                            S_O3I3 se1 = new S_O3I3();
                            se1.self = this;
                            se1.pc = 6;
                            se1.f0 = u;
                            se1.f1 = v;
                            se1.f2 = r;
                            se1.f3 = n1;
                            se1.f4 = n2;
                            se1.f5 = n3;
                            fiber.setState(se1);
                            return;
                        }
                        case 3:
                            return;
                        default:
                            break;
                    }
                    // The residual on the finest level is taken against the original v.
                    argA = u;
                    argB = v;
                    argC = r;
                    arg1 = 0;
                    arg2 = n1;
                    arg3 = n2;
                    arg4 = n3;
                    step = 7;
                    continue;
                case 7:
                    residMaster(argA, argB, argC, arg1, arg2, arg3, arg4, fiber.down());
                    switch (fiber.up()) {
                        case 1: {
                            // v is not saved in S_O2I3 because nothing after step 7 uses it.
                            S_O2I3 curState = (S_O2I3) fiber.curState;
                            u = (double[]) curState.f0;
                            r = (double[]) curState.f1;
                            n1 = curState.f2;
                            n2 = curState.f3;
                            n3 = curState.f4;
                            break;
                        }
                        case 2: {
                            S_O2I3 se1 = new S_O2I3();
                            se1.self = this;
                            se1.pc = 7;
                            se1.f0 = u;
                            se1.f1 = r;
                            se1.f2 = n1;
                            se1.f3 = n2;
                            se1.f4 = n3;
                            fiber.setState(se1);
                            return;
                        }
                        case 3:
                            return;
                        default:
                            break;
                    }
                    argA = r;
                    arg1 = 0;
                    argB = u;
                    arg2 = 0;
                    arg3 = n1;
                    arg4 = n2;
                    arg5 = n3;
                    step = 8;
                    continue;
                default:
                    // Last step: smooths the finest grid. Whatever up() reports, the cycle then
                    // returns, and it stores a State with pc 8 only on status 2.
                    psinvMaster(argA, arg1, argB, arg2, arg3, arg4, arg5, fiber.down());
                    switch (fiber.up()) {
                        case 2: {
                            State se1 = new State();
                            se1.self = this;
                            se1.pc = 8;
                            fiber.setState(se1);
                            return;
                        }
                        case 3:
                            return;
                        default:
                            return;
                    }
              }
           }
      
      }
      public void mg3Pmaster(double []u,double []v,double []r,int n1,int n2,int n3)throws SuspendableException {
          KilimTask.errNotWoven();
      }
          
      /**
     * Psuedo residual routine
     */
      public void residMaster(double []u,double []v,double []r,
                  int begOffset,int n1,int n2,int n3, Fiber fiber)throws SuspendableException {
          // Wraps residStep with fiber resume logic and follows it with MgCompute.comm3 on r.
          // residStep takes no arrays: its kernel uses the MG fields u, v and r at offset
          // begOffset. The arrays passed here therefore matter only through the v == r test and
          // the comm3 call.
          boolean visr;
          int wstart, wend, nn1, nn2, nn3, ooff;
          MG mgResid;
          boolean noSkip;
          switch (fiber.pc)
           {
          case 0:
            visr = (v == r);
            mgResid = this;
            noSkip =false;
            wstart = 1;
            wend= n3;
            nn1 = n1;
            nn2 = n2;
            nn3 = n3;
            ooff = begOffset;
            break;
            default:  fiber.wrongPC();
            // On resume the Step arguments are placeholders. r, begOffset and the sizes needed
            // afterwards come from the S_OI4 restored below.
            case 1: 
            mgResid = this;
            noSkip = false;
            visr = false;
            wstart = 0;
            wend= 0;
            nn1 = 0;
            nn2 = 0;
            nn3 = 0;
            ooff = 0;
            break;
          }
          
        mgResid.residStep(noSkip, visr, wstart, wend, nn1,nn2, nn3,ooff,fiber.down());
        switch (fiber.up()) {
              case 1: {
              S_OI4 curState = (S_OI4) fiber.curState;
              r = (double[]) curState.f0;
              begOffset = curState.f1;
              n1 = curState.f2;
              n2 = curState.f3;
              n3 = curState.f4;
              break;
              }
            case 2:{ 
                S_OI4 mgR1 = new S_OI4();
                mgR1.self = this;
                mgR1.pc = 1;
                mgR1.f0 = r;
                mgR1.f1 = begOffset;
                mgR1.f2 = n1;
                mgR1.f3 = n2;
                mgR1.f4 = n3;
                fiber.setState(mgR1);
                return;
              }
              case 3: // done    
              return;
              default:
              break;
          }
          // Runs only after residStep's finish has returned, on the same block that the kernel
          // wrote.
          MgCompute.comm3 (r, begOffset,n1, n2, n3); 
        
          return;
      }    

      public void residMaster(double []u,double []v,double []r,int begOffset,int n1,int n2,int n3)throws SuspendableException {
          KilimTask.errNotWoven();
      }
      
    
     
    /**
     * Smoother (approximate inverse)
     */
    public void psinvMaster(double []r,int roffl,double []u,int  
                    uoffl,int n1,int n2,int n3, Fiber fiber)
        throws SuspendableException {
          // Smoother wrapper. psinvStep reads the r field at roffl and writes the u field at
          // uoffl, after which MgCompute.comm3 is applied to u. The array parameters are used only
          // for that final call and for the saved state.
          boolean noSkip;
          int wstart, wend, nn1, nn2, nn3, rr, uu;
          MG mgP;
          switch (fiber.pc)
          {
          case 0:
              mgP = this;
              noSkip = false;
              wstart = 1;
              wend = n3;
              nn1 = n1;
              nn2 = n2;
              nn3 = n3;
              rr = roffl;
              uu = uoffl;
              break;
            default:  fiber.wrongPC();
            case 1: 
              mgP = this;
              noSkip = false;
              wstart = 0;
              wend = 0;
              nn1 = 0;
              nn2 = 0;
              nn3 = 0;
              rr = 0;
              uu = 0;
              break;
          }
          
          mgP.psinvStep(noSkip, wstart, wend, nn1, nn2, nn3, rr, uu, fiber.down());

          switch (fiber.up()) {
              case 1: {
            S_OI4 curState = (S_OI4) fiber.curState;
            u = (double[]) curState.f0;
            uoffl = curState.f1;
            n1 = curState.f2;
            n2 = curState.f3;
            n3 = curState.f4;
            break;
              }
            case 2:{ 
                S_OI4 mgP1 = new S_OI4();
                mgP1.self = this;
                mgP1.pc = 1;
                mgP1.f0 = u;
                mgP1.f1 = uoffl;
                mgP1.f2 = n1;
                mgP1.f3 = n2;
                mgP1.f4 = n3;
                fiber.setState(mgP1);
                return;
              }
              case 3: // done    
              return;
              default:
              break;
          }

          MgCompute.comm3 (u, uoffl, n1, n2, n3);
          return;


      }

    public void psinvMaster(double []r,int roffl,double []u,int uoffl,int n1,int n2,int n3)throws SuspendableException {
          KilimTask.errNotWoven();
      }
          /**
     * Prolongates/interpolates results from coarser grid
     * <p/>
     * u(0:mm1-1,0:mm2-1,0:mm3-1)   coarser grid
     * u(0:n1-1,0:n2-1,0:n3-1)   finer grid
     */
      
    public void interpMaster(double []z,int zoffl,int mm1,int mm2, int mm3,
                int uoffl,int n1,int n2,int n3, Fiber fiber)throws SuspendableException {
             
             // Interpolation wrapper. interpStep works on the u field, reading at zoffl and
             // writing at uoffl; the z parameter is not passed on. Nothing runs after the step, so
             // the pause state holds no locals.
             boolean noSkip;
             int wstart, wend, nmm1, nmm2, nmm3, nn1, nn2, nn3, zz, uu;
             MG mgQ;
            switch (fiber.pc)
           {
          case 0:
                mgQ = this;
                noSkip = false;
                // The plane range comes from the coarse grid, 1 to mm3 - 1. For S at the finest
                // step, mm3 = 18 gives planes 1 to 17.
                wstart = 1;
                wend = mm3;
                nmm1 = mm1;
                nmm2 = mm2;
                nmm3 = mm3;
                nn1 = n1;
                nn2 = n2;
                nn3 = n3;
                zz = zoffl;
                uu = uoffl;
                break;
            default:  fiber.wrongPC();
            case 1: 
                mgQ = this;
                noSkip = false;
                wstart = 0;
                wend = 0;
                nmm1 = 0;
                nmm2 = 0;
                nmm3 = 0;
                nn1 = 0;
                nn2 = 0;
                nn3 = 0;
                zz = 0;
                uu = 0;
                break;
              }
                
              mgQ.interpStep(noSkip, wstart, wend, nmm1, nmm2, nmm3, nn1, nn2, nn3, zz, uu, fiber.down());
        
            switch (fiber.up()) {
            case 2:{ 
                State mgQ1 = new State();
                mgQ1.self = this;
                mgQ1.pc = 1;
                fiber.setState(mgQ1);
                return;
              }
              case 3: // done    
              return;
              default:
              return;
          }
    }
      
      
  public void interpMaster(double []z,int zoffl,int mm1,int mm2,int mm3,int uoffl,int n1,int n2,int n3)throws SuspendableException {
          KilimTask.errNotWoven();
      }

       /**
     * Projects onto coarser grid
     * u(0:mm1-1,0:mm2-1,0:mm3-1)   coarser grid
     * u(0:n1-1,0:n2-1,0:n3-1)   finer grid
     */
    public void rprj3Master(double []r,int roffl, int m1k,int m2k,int m3k,
                int zoffl, int m1j,int m2j,int m3j, Fiber fiber)
                throws SuspendableException {
      
          // Restriction wrapper. rprjStep reads the r field at roffl with fine sizes m1k..m3k and
          // writes the r field at zoffl with coarse sizes m1j..m3j. comm3 is then applied to the
          // coarse block.
          boolean noSkip;
          int wstart, wend, mm1k, mm2k, mm3k, mm1j, mm2j, mm3j, rr, zz;
           MG mgS;
       switch (fiber.pc)
           {
          case 0:
                mgS = this;
                noSkip = false;
                // Planes run from 2 to m3j - 1 of the coarse grid. For example, when S restricts
                // level 4 to level 3, m3j = 18 gives planes 2 to 17.
                wstart = 2;
                wend = m3j;
                mm1k = m1k;
                mm2k = m2k;
                mm3k = m3k;
                mm1j = m1j;
                mm2j = m2j;
                mm3j = m3j;
                rr = roffl;
                zz = zoffl;
                break;
            default:  fiber.wrongPC();
            case 1: 
                mgS = this;
                noSkip = false;
                wstart = 0;
                wend = 0;
                mm1k = 0;
                mm2k = 0;
                mm3k = 0;
                mm1j = 0;
                mm2j = 0;
                mm3j = 0;
                rr = 0;
                zz = 0;
                break;
              }
          
          
          mgS.rprjStep(noSkip, wstart, wend, mm1k, mm2k, mm3k, mm1j, mm2j, mm3j, rr, zz, fiber.down());
           switch (fiber.up()) {
              case 1: {
              S_OI4 curState = (S_OI4) fiber.curState;
              r = (double[]) curState.f0;
              zoffl = curState.f1;
              m1j = curState.f2;
              m2j = curState.f3;
              m3j = curState.f4;
              break;
              }
            case 2:{ 
                S_OI4 mgS1 = new S_OI4();
                mgS1.self = this;
                mgS1.pc = 1;
                mgS1.f0 = r;
                mgS1.f1 = zoffl;
                mgS1.f2 = m1j;
                mgS1.f3 = m2j;
                mgS1.f4 = m3j;
                fiber.setState(mgS1);
                return;
              }
              case 3: // done    
              return;
              default:
              break;
          }

          MgCompute.comm3 (r, zoffl, m1j, m2j, m3j);

          return ;
      }


      public void rprj3Master(double []r,int roffl, int m1k,int m2k,int m3k, 
                              int zoffl, int m1j,int m2j,int m3j)throws SuspendableException {
              KilimTask.errNotWoven();
          }





    /**
     * Builds an HjSuspendable that asks ModuleS.asyncSimt to cover planes wstart to wend - 1, and
     * runs it inside Module1.finish so that control returns only after the spawned work completes.
     * On resume (pc 1) no task is built and finish receives null.
     */
    public void residStep(final boolean unused, final boolean visr, final int wstart, final int wend, final int n1, final int n2, final int n3, final int off, Fiber fiber)throws SuspendableException {
        HjSuspendable o;
        switch (fiber.pc) {
            case 0: {
                  
                  o = 
                           new HjSuspendable() {

                    public static final boolean $isWoven = true;
          
                    @Override
                    public void run(Fiber fiber)throws SuspendableException {
                      
                   ModuleS.asyncSimt(workInMs, maxNumThreads,
                           wstart, wend-1, new HjSuspendingProcedureInt2D() {

                       public static final boolean $isWoven = true;
      
                        
                       @Override
                       public void apply(final int start, final int end, Fiber fiber)
                       throws SuspendableException {
                                // Each call allocates its own two scratch rows of nm + 1 doubles,
                                // so concurrent calls share no buffers. The kernel's second array
                                // is r when the caller passed v == r, and v otherwise.
                                MgKernels.resid(u, visr?r:v, r, off, n1, n2, n3, new double[nm+1], new double[nm+1], a,  start, end );             
                      // Copies opposite interior columns into the border columns of each of this
                      // worker's planes: index 0 takes column n1 - 2, and index n1 - 1 takes
                      // column 1. With n1 = 34, column 0 gets column 32 and column 33 gets column
                      // 1.
                      for (int i3 = start; i3 <= end; i3++) {
                          for (int i2 = 1; i2 < n2 - 2; i2++) {

                              r[off + n1 * (i2 + n2 * i3)] = r[off + n1 - 2 + n1 * (i2 + n2 * i3)];
                              r[off + n1 - 1 + n1 * (i2 + n2 * i3)] = r[off + 1 + n1 * (i2 + n2 * i3)];
                          }
                      }
                      // The same wrap along the second axis: row 0 takes row n2 - 2, and row n2 -
                      // 1 takes row 1, over this worker's planes only.
                      for (int i3 = start; i3 <= end; i3++) {
                          for (int i1 = 0; i1 < n1 - 1; i1++) {

                              r[off + i1 + n1 * n2 * i3] = r[off + i1 + n1 * (n2 - 2 + n2 * i3)];
                              r[off + i1 + n1 * (n2 - 1 + n2 * i3)] = r[off + i1 + n1 * (1 + n2 * i3)];
                          }
                      }

                                            
                       
                       }
                       
                       @Override
                       public void apply (int i, int i1) throws SuspendableException {
                     KilimTask.errNotWoven();
                       };
                       
            
                   });
     
                      }
                      
                      @Override
                      public void run ()  throws SuspendableException {
                          KilimTask.errNotWoven();
                      }
                      
                      
                      
                  };
                  break;
              
            }
            
          default:  fiber.wrongPC(); case 1: o = null; break;}
            Module1.finish(o, fiber.down());
            switch (fiber.up()) {
                case 2: {
                    State s = new State();
                    s.self = this;
                    s.pc = 1;
                    fiber.setState(s);
                    return;
                }
                case 3:
                    return;
                default:
                    return;
            }
    }
    //residual is in r
    public void residStep(final boolean unused, final boolean visr, int wstart, final int wend, final int n1, final int n2, final int n3, final int off)throws SuspendableException {
        KilimTask.errNotWoven();
    }
    
    public void psinvStep(final boolean unused, final int wstart, final int wend, final int n1, final int n2, final int n3, final int roff, final int uoff, Fiber fiber)throws SuspendableException {
        HjSuspendable o;
        switch(fiber.pc) {
            case 0:
                  o = 
                           new HjSuspendable() {

                    public static final boolean $isWoven = true;
          
                    @Override
                    public void run(Fiber fiber)throws SuspendableException {
                      
                   ModuleS.asyncSimt(workInMs, maxNumThreads,
                           wstart, wend-1, new HjSuspendingProcedureInt2D() {

                       public static final boolean $isWoven = true;
      
                        
                       @Override
                       public void apply(final int start, final int end, Fiber fiber)
                       throws SuspendableException {
                           // Here the kernel gets end + 1 as its upper bound, while the border
                           // loops below run from start through end.
                           MgKernels.psinv(r, roff, u, uoff, n1, n2, n3, new double[nm+1],new double[nm+1], c, start,end+1);

                       // Border wrap for u as in residStep. Column 0 takes column n1 - 2 and
                       // column n1 - 1 takes column 1; then rows 0 and n2 - 1 take rows n2 - 2 and
                       // 1.
                       for (int i3 = start; i3 <= end; i3++) {
                          for (int i2 = 1; i2 < n2 - 1; i2++) {

                              u[uoff + n1 * (i2 + n2 * i3)] = u[uoff + n1 - 2 + n1 * (i2 + n2 * i3)];
                              u[uoff + n1 - 1 + n1 * (i2 + n2 * i3)] = u[uoff + 1 + n1 * (i2 + n2 * i3)];

                          }
                      }

                      for (int i3 = start; i3 <= end; i3++) {
                          for (int i1 = 0; i1 < n1; i1++) {

                              u[uoff + i1 + n1 * n2 * i3] =
                                      u[uoff + i1 + n1 * (n2 - 2 + n2 * i3)];
                              u[uoff + i1 + n1 * (n2 - 1 + n2 * i3)] =
                                      u[uoff + i1 + n1 * (1 + n2 * i3)];

                          }
                      }
                                            
                       
                       }
                       
                       @Override
                       public void apply (int i, int i1) throws SuspendableException {
                     KilimTask.errNotWoven();
                       };
                       
            
                   });
     
                      }
                      
                      @Override
                      public void run ()  throws SuspendableException {
                          KilimTask.errNotWoven();
                      }
                      
                      
                      
                  };
                  break;
            
          default:  fiber.wrongPC(); case 1: o = null; break;}
            Module1.finish(o, fiber.down());
            switch (fiber.up()) {
                case 2: {
                    State s = new State();
                    s.self = this;
                    s.pc = 1;
                    fiber.setState(s);
                    return;
                }
                case 3:
                    return;
                default:
                    return;
            }
    
    }
    
    
    public void psinvStep(final boolean unused, int wstart, final int wend, final int n1, final int n2, final int n3, final int roff, final int uoff)throws SuspendableException {
        KilimTask.errNotWoven();
    }
    
    public void interpStep(final boolean unused, final int wstart, final int wend, final int mm1, final int mm2, final int mm3, final int n1, final int n2, final int n3, final int zoff, final int uoff, Fiber fiber)
    throws SuspendableException{
        HjSuspendable o;
        switch(fiber.pc) {
            case 0:
                
                {final int m = 535;
                  
                    // Each call gets three scratch arrays of m doubles, and MgKernels.interp
                    // receives the worker's plane bounds i and i1.
                    o = 
                           new HjSuspendable() {

                    public static final boolean $isWoven = true;
          
                    @Override
                    public void run(Fiber fiber)throws SuspendableException {
                      
                        // No border wrap follows interpolation, either here or in interpMaster.
                        ModuleS.asyncSimt(workInMs, maxNumThreads,
                           wstart, wend-1, new HjSuspendingProcedureInt2D() {

                           public static final boolean $isWoven = true;

                           @Override
                           public void apply(final int i, final int i1, Fiber fiber)
                           throws SuspendableException {
                           MgKernels.interp(u, zoff, mm1, mm2, mm3, uoff, n1, n2, n3,
                                   new double[m], new double[m], new double[m], i, i1);
                   
                  }
                  
                  @Override
                  public void apply (int i, int i1) throws SuspendableException {
                  KilimTask.errNotWoven();
                  };
                           
            
                        });
     
                    }
                      
                      @Override
                      public void run ()  throws SuspendableException {
                          KilimTask.errNotWoven();
                      }
                      
                      
                      
                  };
                  break;
              
            }
            
          default:  fiber.wrongPC(); case 1: o = null; break;}
            Module1.finish(o,fiber.down());       
            switch (fiber.up()){
            case 2: State s = new State(); s.self = this; s.pc = 1; 
                                     
                    fiber.setState(s);
                    return;
            case 3:
                    return;
            default:
                    return;
            }                          
           
        
    }
    
    public void interpStep(final boolean unused, final int wstart, final int wend, final int mm1, final int mm2, final int mm3, final int n1, final int n2, final int n3, final int zoff, final int uoff)throws SuspendableException {
        KilimTask.errNotWoven();
    }
    
    public void rprjStep(final boolean unused, final int wstart, final int wend, final int m1k, final int m2k, final int m3k, final int m1j, final int m2j, final int m3j,final int roff, final int zoff,Fiber fiber)throws SuspendableException {
        HjSuspendable o;
        switch(fiber.pc) {
            case 0:
        
                 o = 
                           new HjSuspendable() {

                    public static final boolean $isWoven = true;
          
                    @Override
                    public void run(Fiber fiber)throws SuspendableException {
                      
                   ModuleS.asyncSimt(workInMs, maxNumThreads,
                           wstart, wend-1, new HjSuspendingProcedureInt2D() {

                       public static final boolean $isWoven = true;
      
                        
                       @Override
                       public void apply(final int start, final int end, Fiber fiber)
                       throws SuspendableException {
                           // Restriction kernel over the planes from start to end, with two
                           // scratch rows allocated per call.
                           MgKernels.rprj3(r, roff, m1k, m2k, m3k, zoff, m1j, m2j, m3j,
                                new double[nm+1], new double[nm+1], start, end);

                
                        // Border wrap on the coarse grid for planes start - 1 to end - 1. Columns
                        // 0 and m1j - 1 take columns m1j - 2 and 1.
                        for (int j3 = start-1; j3 <= end-1; j3++) {
                            for (int j2 = 1; j2 <= m2j - 1; j2++) {

                                r[zoff + m1j * (j2 + m2j * j3)] =
                                        r[zoff + m1j - 2 + m1j * (j2 + m2j * j3)];
                                r[zoff + m1j - 1 + m1j * (j2 + m2j * j3)] =
                                        r[zoff + 1 + m1j * (j2 + m2j * j3)];

                            }
                        }

                        // Then rows 0 and m2j - 1 take rows m2j - 2 and 1, for every j1 from 0
                        // through m1j.
                        for (int j3 = start-1; j3 <= end-1; j3++) {
                            for (int j1 = 0; j1 <= m1j; j1++) {

                                r[zoff + j1 + m1j * m2j * j3] =
                                        r[zoff + j1 + m1j * (m2j - 2 + m2j * j3)];
                                r[zoff + j1 + m1j * (m2j - 1 + m2j * j3)] =
                                        r[zoff + j1 + m1j * (1 + m2j * j3)];

                            }
                        }

                       }
                       
                       @Override
                       public void apply (int i, int i1) throws SuspendableException {
                     KilimTask.errNotWoven();
                       };
                       
            
                   });
     
                      }
                      
                      @Override
                      public void run ()  throws SuspendableException {
                          KilimTask.errNotWoven();
                      }
                      
                      
                      
                  };
                  break;
            
          default:  fiber.wrongPC(); case 1: o = null; break;}
            Module1.finish(o, fiber.down());
            switch (fiber.up()) {
                case 2: {
                    State s = new State();
                    s.self = this;
                    s.pc = 1;
                    fiber.setState(s);
                    return;
                }
                case 3:
                    return;
                default:
                    return;
            }
    }

    public void rprjStep(final boolean unused, final int wstart, final int wend, final int m1k, final int m2k, final int m3k, final int m1j, final int m2j, final int m3j,final int roff, final int zoff)throws SuspendableException {
        KilimTask.errNotWoven();
    }

     /**
      * Derives all per-level sizes from the finest one and lays the levels out in u and r. nsizes
      * receives the finest bordered sizes, which are also stored in n1, n2 and n3.
      */
     private void setup(int []nsizes) {
        int j, k, ax;
        int size1 = 3;
        int size2 = 10;
        int []mi = new int[maxlevel*size1];
        int []ng = new int[maxlevel*size1];
    
        
      /*
       * set up ng, the grid resolution on each side.
       * assume starting level is 1
       */
        lb = 1;
      
      /* set up the finest level */
        ng[(lt - 1) * size1] = nx[lt - 1];
        ng[1 + (lt - 1) * size1] = ny[lt - 1];
        ng[2 + (lt - 1) * size1] = nz[lt - 1];

      /* divide by 2 successively for each coarser level */
        for (ax = 0; ax < size1; ax++) {
            // Each coarser level halves the one above it. For S the edge runs 32, 16, 8, 4, 2 from
            // level 4 down to level 0.
            for (k = lt - 2; k >= 0; k--) {
                ng[ax + k * size1] = ng[ax + (k + 1) * size1] / 2;
            }
        }

      /* set up nx, ny, and nz arrays */
        for (k = lt - 2; k >= 0; k--) {
            nx[k] = ng[0 + k * size1];
            ny[k] = ng[1 + k * size1];
            nz[k] = ng[2 + k * size1];
        }

      /* set up actual resolution for each grid level */
        for (k = lt - 1; k >= 0; k--) {
            for (ax = 0; ax < size1; ax++) {
                // The bordered size is the edge plus 2, for example 34 at S level 4 and 4 at level
                // 0.
                mi[ax + k * size1] = 2 + ng[ax + k * size1];
            }

            m1[k] = mi[0 + k * size1];
            m2[k] = mi[1 + k * size1];
            m3[k] = mi[2 + k * size1];
        }

        k = lt - 1;
        
        // is1 always comes out as 2 and ie1 as ng + 1, so n1 = ng + 2. For ng = 32, is1 = 2, ie1 =
        // 33 and n1 = 34.
        is1 =  2 + ng[k * size1] - ng[k * size1];
        ie1 =  1 + ng[k * size1];
        n1 = nsizes[0] = 3 + ie1 - is1;
        is2 =  2 + ng[1 + k * size1] - ng[1 + k * size1];
        ie2 =  1 + ng[1 + k * size1];
        n2 = nsizes[1] = 3 + ie2 - is2;        
        is3 =  2 + ng[2 + k * size1] - ng[2 + k * size1];
        ie3 =  1 + ng[2 + k * size1];
        n3 = nsizes[2] = 3 + ie3 - is3;
        
      

        // The finest level starts at 0, and each coarser level follows the next finer one. For S,
        // ir[3] = 39304, ir[2] = 45136, ir[1] = 46136 and ir[0] = 46352.
        ir[lt - 1] = 0;
        for (j = lt - 2; j >= 0; j--) {
            ir[j] = ir[j + 1] + m1[j + 1] * m2[j + 1] * m3[j + 1];
        }
  }

  /**
   * Generates the random initial values of the grid
   */
  public void zran3(double []z,int n1,int n2,int n3,int nx,int ny)	{
	// Leaves z zero except at the smallest and largest values of a pseudo-random field, which
	// receive -1 and +1. The interior is first filled row by row from rng. A scan then keeps the
	// extreme points in ten, j1, j2 and j3. Finally z is cleared, the marks are written, and comm3
	// runs on the whole grid.
	int mm = 10;
	double a1,a2,ai,x0,x1,xx;
	double[] ten = new double[2*mm];
	int[] j1 = new int[2*mm];
	int[] j2 = new int[2*mm];
	int[] j3 = new int[2*mm];
	// The locals m1 and a shadow the MG fields of the same names inside this method.
	int i0,m0,m1,i3,i2,i1,e3,e2,d1,i;
	int[] jg = new int[4*2*mm];
	double seed, a;
	
	MgCompute.zero3(z,0,n1,n2,n3);
	
	
/*--------------------------------------------------------------------
c   Fill in the interior point values of the finest grid
c-------------------------------------------------------------------*/       
	int ii = (is1-2+nx*(is2-2+ny*(is3-2)));
	// d1 values are written per row, over rows 2 to e2 and planes 2 to e3. For S, d1 = 32 and e2 =
	// e3 = 33, giving 32 planes of 32 rows of 32 values.
	d1=ie1-is1+1;
	e2=ie2-is2+2;
	e3=ie3-is3+2; 
	seed=314159265.0e0; 
	a=Math.pow(5.0e0,13); 
	Random rng = new Random();
	// a1 and a2 are derived from the multiplier for strides of one row (nx) and one plane (nx ×
	// ny). The loops below use them to advance the start values of each row and plane.
	a1=rng.power(a,nx);
	a2= rng.power(a,nx*ny); 
	// ii is the global index of the first interior point; with is1 = is2 = is3 = 2 it is 0.
	ai=rng.power(a,ii);
	x0=rng.randlc(seed,ai);
	for (i3=2; i3<=e3; i3++){ 
	    x1=x0; 
	    for (i2=2; i2<=e2; i2++){
		xx=x1;
		// Writes d1 values into row i2 - 1 of plane i3 - 1, starting at column 1, so the border
		// cells stay zero.
		rng.vranlc(d1,xx,a,z, 1+n1*((i2-1)+n2*(i3-1)));

		x1=rng.randlc(x1,a1); 
	    }
	    x0=rng.randlc(x0,a2);
	}
	
/*--------------------------------------------------------------------
c   Go through by z planes filling in one square at a time.
c-------------------------------------------------------------------*/
	for (i = 0; i < mm; i++){
	    // Slots mm to 2mm - 1 track the largest values and start at 0.0; slots 0 to mm - 1 track
	    // the smallest and start at 1.0.
	    ten[i+mm]=0.0; 

	    j1[i+mm]=0;
	    j2[i+mm]=0;
	    j3[i+mm]=0;
	    ten[i]=1.0;
	    j1[i]=0;
	    j2[i]=0;
	    j3[i]=0;
	}                                                                               
	
	for (i3=1; i3<=n3-2; i3++){
	    for (i2=1; i2<=n2-2; i2++){
		for (i1=1; i1<=n1-2; i1++){
		    // A value above ten[mm] replaces that slot together with its position, and bubble then
		    // reorders the upper slots. The lower slots are handled the same way through ten[0].
		    if (z[i1+n1*(i2+n2*(i3))] > ten[mm]) {
			ten[mm]=z[i1+n1*(i2+n2*(i3))];
			j1[mm]=i1;
			j2[mm]=i2;
			j3[mm]=i3; 
			MgCompute.bubble( ten, j1, j2, j3, mm, 1 ); 
		    }
		    if (z[i1+n1*(i2+n2*(i3))] < ten[0]) {
			ten[0]=z[i1+n1*(i2+n2*(i3))];
			j1[0]=i1;
			j2[0]=i2;
			j3[0]=i3; 
			MgCompute.bubble( ten, j1, j2, j3, mm, 0 ); 
		    }
		}
	    }
	}
/*--------------------------------------------------------------------
c   Now which of these are globally best?
c-------------------------------------------------------------------*/
	i1 = mm; 
	// i1 and i0 walk down the upper and lower slots. Each recorded point stores its global
	// position, the local index plus is - 2, in jg.
	i0 = mm; 

	for (i=mm-1;i>=0;i--) {
		//jg: 0 is for position 1 is for the x,2 for y and 3 for z
		
	    double best = z[(j1[i1-1+mm]) + n1*((j2[i1-1+mm]) +n2* (j3[i1-1+mm]))];
	    
	    if (best == z[(j1[i1-1+mm]) + n1*((j2[i1-1+mm]) +n2* (j3[i1-1+mm]))]) {
		
		
			
		jg[0+4*(i+mm)] = 0;
		jg[1+4*(i+mm)] = is1-2+j1[i1-1+mm];
		
		jg[2+4*(i+mm)] = is2-2+j2[i1-1+mm];
		jg[3+4*(i+mm)] = is3-2+j3[i1-1+mm];

			

		i1 = i1-1;
		
	    }
	    else {
		
				
		jg[0+4*(i+mm)] = 0;
		jg[1+4*(i+mm)] = 0;
		jg[2+4*(i+mm)] = 0;
		jg[3+4*(i+mm)] = 0;

		
	    }
	    ten[i+mm] = best;

	    best = z[(j1[i0-1]) + n1*((j2[i0-1]) + n2*(j3[i0-1]))];
	    if (best == z[(j1[i0-1]) + n1*((j2[i0-1]) + n2*(j3[i0-1]))]) {
		

		jg[0+4*(i)] = 0;
		jg[1+4*(i)] = is1-2+j1[i0-1];
		jg[2+4*(i)] = is2-2+j2[i0-1];
		jg[3+4*(i)] = is3-2+j3[i0-1];


		i0 = i0-1;
	    }
	    else {
		
		jg[0+4*(i)] = 0;
		
		jg[1+4*(i)] = 0;
		jg[2+4*(i)] = 0;
		jg[3+4*(i)] = 0;

	    }
	    ten[i] = best;

	}
	// m1 and m0 are the first slot numbers that the marking loops below write.
	m1 = i1+1; 
	m0 = i0+1; 


/*--------------------------------------------------------------------
c   Load the identity values into the z array (which is mostly 0)
c-------------------------------------------------------------------*/
        for (i3=0; i3 <= n3-1; i3++) {
	    // z is cleared again so that only the marked points remain nonzero.
	    for (i2=0; i2 <= n2-1; i2++) {
		for (i1=0; i1 <= n1-1; i1++) {
		    z[i1+n1*(i2+n2*(i3))] = 0.0;
		}
	    }
	}
    	// Lower slots m0 to mm get -1. Slot number i refers to array index i - 1, and the upper
    	// set below adds mm.
    	for (i=m0;i<=mm;i++) {
	    z[j1[i-1]+n1*(j2[i-1]+n2*(j3[i-1]))] = -1.0;
	} 
		
	for (i=m1;i<=mm;i++) {
	    z[j1[i-1+mm]+n1*(j2[i-1+mm]+n2*(j3[i-1+mm]))] = 1.0;
	} 
	// comm3 is applied to the full grid at offset 0 after the marks are set.
	MgCompute.comm3(z,0,n1,n2,n3);
	
    }

 

          
    }

  

}
