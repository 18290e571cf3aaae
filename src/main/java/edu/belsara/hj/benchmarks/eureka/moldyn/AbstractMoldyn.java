package edu.belsara.hj.benchmarks.eureka.moldyn;

import edu.belsara.hj.benchmarks.Benchmark;

import java.util.Arrays;
import java.util.Random;

/**
 * Molecular dynamics of Lennard-Jones particles in a periodic box (reduced units, unit mass),
 * integrated with velocity Verlet. A move is nine phases that the subclasses separate by
 * barriers; in each phase task proc of nproc works on its own particles (i % nproc == proc) or
 * its own buffers, so the tasks of one phase never write the same data. The sums are reduced in
 * task order, so every variant computes the same numbers for the same task count.
 */
public abstract class AbstractMoldyn extends Benchmark {

  private static final double DENSITY = 0.8;
  private static final double TEMPERATURE = 0.72;
  private static final double TIME_STEP = 0.004;
  private static final double CUTOFF = 2.5;

  /**
   * The largest relative change of the total energy between the first and the last move.
   */
  private static final double ENERGY_TOLERANCE = 1e-3;

  /**
   * Moves per iteration.
   */
  protected int movemx;

  /**
   * Moves done in the last iteration; the subclasses set it.
   */
  protected int move;

  private int n;
  private double side;
  private double cutoff2;
  private double potentialShift;
  private double[] x, y, z, vx, vy, vz, fx, fy, fz;
  private double[][] taskFx, taskFy, taskFz;
  private double[] taskEpot, taskEkin, taskPx, taskPy, taskPz;
  private double ekin, epot, px, py, pz;
  private double[] energy;

  /**
   * Allocates the particles and the per-task buffers for the sizes in MoldynConfig.
   */
  protected void initialise() {
    movemx = MoldynConfig.moves;
    final int nproc = MoldynConfig.numTasks;
    n = 4 * MoldynConfig.size * MoldynConfig.size * MoldynConfig.size;
    side = MoldynConfig.size * Math.cbrt(4.0 / DENSITY);
    final double cutoff = Math.min(CUTOFF, side / 2);
    cutoff2 = cutoff * cutoff;
    final double r6i = 1 / (cutoff2 * cutoff2 * cutoff2);
    potentialShift = 4 * r6i * (r6i - 1);
    x = new double[n];
    y = new double[n];
    z = new double[n];
    vx = new double[n];
    vy = new double[n];
    vz = new double[n];
    fx = new double[n];
    fy = new double[n];
    fz = new double[n];
    taskFx = new double[nproc][n];
    taskFy = new double[nproc][n];
    taskFz = new double[nproc][n];
    taskEpot = new double[nproc];
    taskEkin = new double[nproc];
    taskPx = new double[nproc];
    taskPy = new double[nproc];
    taskPz = new double[nproc];
    energy = new double[movemx];
  }

  /**
   * Reports the energies of the iteration just run (none before the first one) and puts the
   * particles back to their starting state.
   */
  @Override
  public void cleanupIteration(final boolean lastIteration, final double execTimeMillis) {
    if (move > 0) {
      final double drift = Math.abs((energy[move - 1] - energy[0]) / energy[0]);
      System.out.printf("%25s = %.12f \n", "Total energy", energy[move - 1]);
      System.out.printf("%25s = %.3e \n", "Energy drift", drift);
      if (!(drift < ENERGY_TOLERANCE)) {
        System.out.println("ERROR: the total energy drifted by " + drift);
      }
    }
    reset();
  }

  /**
   * Places the particles on the lattice with random velocities at the temperature, no net
   * momentum, and computes their forces.
   */
  private void reset() {
    final int cells = MoldynConfig.size;
    final double a = side / cells;
    final double[][] basis = {{0, 0, 0}, {0.5, 0.5, 0}, {0.5, 0, 0.5}, {0, 0.5, 0.5}};
    int i = 0;
    for (int cx = 0; cx < cells; cx++) {
      for (int cy = 0; cy < cells; cy++) {
        for (int cz = 0; cz < cells; cz++) {
          for (final double[] b : basis) {
            x[i] = (cx + b[0]) * a;
            y[i] = (cy + b[1]) * a;
            z[i] = (cz + b[2]) * a;
            i++;
          }
        }
      }
    }
    final Random random = new Random(n);
    double sx = 0, sy = 0, sz = 0;
    for (i = 0; i < n; i++) {
      vx[i] = random.nextGaussian();
      vy[i] = random.nextGaussian();
      vz[i] = random.nextGaussian();
      sx += vx[i];
      sy += vy[i];
      sz += vz[i];
    }
    double sum2 = 0;
    for (i = 0; i < n; i++) {
      vx[i] -= sx / n;
      vy[i] -= sy / n;
      vz[i] -= sz / n;
      sum2 += vx[i] * vx[i] + vy[i] * vy[i] + vz[i] * vz[i];
    }
    final double scale = Math.sqrt(3 * (n - 1) * TEMPERATURE / sum2);
    for (i = 0; i < n; i++) {
      vx[i] *= scale;
      vy[i] *= scale;
      vz[i] *= scale;
    }
    final int nproc = MoldynConfig.numTasks;
    for (int proc = 0; proc < nproc; proc++) {
      phase2(proc);
      phase3(proc, nproc);
    }
    for (int proc = 0; proc < nproc; proc++) {
      phase4(proc, nproc);
    }
    move = 0;
  }

  /**
   * First half kick and drift of the task's particles, wrapped into the box.
   */
  protected void phase1(final int lmove, final int proc, final int nproc) {
    final double half = 0.5 * TIME_STEP;
    for (int i = proc; i < n; i += nproc) {
      vx[i] += half * fx[i];
      vy[i] += half * fy[i];
      vz[i] += half * fz[i];
      x[i] = wrap(x[i] + TIME_STEP * vx[i]);
      y[i] = wrap(y[i] + TIME_STEP * vy[i]);
      z[i] = wrap(z[i] + TIME_STEP * vz[i]);
    }
  }

  private double wrap(final double coordinate) {
    return coordinate - side * Math.floor(coordinate / side);
  }

  /**
   * Clears the task's force buffers and potential energy.
   */
  protected void phase2(final int proc) {
    Arrays.fill(taskFx[proc], 0);
    Arrays.fill(taskFy[proc], 0);
    Arrays.fill(taskFz[proc], 0);
    taskEpot[proc] = 0;
  }

  /**
   * Forces of the pairs (i, j > i) for the task's rows i, nearest images, into the task's
   * buffers; the potential is shifted to zero at the cutoff.
   */
  protected void phase3(final int proc, final int nproc) {
    final double[] bufferX = taskFx[proc];
    final double[] bufferY = taskFy[proc];
    final double[] bufferZ = taskFz[proc];
    double potential = 0;
    for (int i = proc; i < n; i += nproc) {
      for (int j = i + 1; j < n; j++) {
        final double dx = nearest(x[i] - x[j]);
        final double dy = nearest(y[i] - y[j]);
        final double dz = nearest(z[i] - z[j]);
        final double r2 = dx * dx + dy * dy + dz * dz;
        if (r2 < cutoff2) {
          final double r2i = 1 / r2;
          final double r6i = r2i * r2i * r2i;
          final double force = 48 * r2i * r6i * (r6i - 0.5);
          bufferX[i] += force * dx;
          bufferY[i] += force * dy;
          bufferZ[i] += force * dz;
          bufferX[j] -= force * dx;
          bufferY[j] -= force * dy;
          bufferZ[j] -= force * dz;
          potential += 4 * r6i * (r6i - 1) - potentialShift;
        }
      }
    }
    taskEpot[proc] = potential;
  }

  private double nearest(final double d) {
    return d - side * Math.rint(d / side);
  }

  /**
   * Sums the buffers of all tasks into the forces of the task's particles.
   */
  protected void phase4(final int proc, final int nproc) {
    for (int i = proc; i < n; i += nproc) {
      double sx = 0, sy = 0, sz = 0;
      for (int t = 0; t < nproc; t++) {
        sx += taskFx[t][i];
        sy += taskFy[t][i];
        sz += taskFz[t][i];
      }
      fx[i] = sx;
      fy[i] = sy;
      fz[i] = sz;
    }
  }

  /**
   * Second half kick of the task's particles, and their kinetic energy.
   */
  protected void phase5(final int proc, final int nproc) {
    final double half = 0.5 * TIME_STEP;
    double kinetic = 0;
    for (int i = proc; i < n; i += nproc) {
      vx[i] += half * fx[i];
      vy[i] += half * fy[i];
      vz[i] += half * fz[i];
      kinetic += vx[i] * vx[i] + vy[i] * vy[i] + vz[i] * vz[i];
    }
    taskEkin[proc] = 0.5 * kinetic;
  }

  /**
   * Momentum of the task's particles.
   */
  protected void phase6(final int proc, final int nproc) {
    double sx = 0, sy = 0, sz = 0;
    for (int i = proc; i < n; i += nproc) {
      sx += vx[i];
      sy += vy[i];
      sz += vz[i];
    }
    taskPx[proc] = sx;
    taskPy[proc] = sy;
    taskPz[proc] = sz;
  }

  /**
   * Task 0 adds up the energies and momenta of all tasks.
   */
  protected void phase7(final int proc, final int nproc) {
    if (proc != 0) {
      return;
    }
    ekin = epot = px = py = pz = 0;
    for (int t = 0; t < nproc; t++) {
      ekin += taskEkin[t];
      epot += taskEpot[t];
      px += taskPx[t];
      py += taskPy[t];
      pz += taskPz[t];
    }
  }

  /**
   * Takes the mean momentum (rounding drift) off the task's particles.
   */
  protected void phase8(final int proc, final int nproc) {
    for (int i = proc; i < n; i += nproc) {
      vx[i] -= px / n;
      vy[i] -= py / n;
      vz[i] -= pz / n;
    }
  }

  /**
   * Task 0 records the total energy of the move.
   */
  protected void phase9(final int lmove, final int proc, final int nproc) {
    if (proc == 0) {
      energy[lmove] = ekin + epot;
    }
  }
}
