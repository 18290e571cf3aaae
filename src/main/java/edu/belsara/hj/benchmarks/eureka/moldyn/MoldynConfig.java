package edu.belsara.hj.benchmarks.eureka.moldyn;

/**
 * Shared configuration for the molecular dynamics benchmarks.
 */
public class MoldynConfig {

  /**
   * Unit cells of the face-centred cubic lattice along each side; the box holds 4 * size^3
   * particles.
   */
  protected static int size = 8;

  /**
   * Moves (time steps) per iteration.
   */
  protected static int moves = 50;

  /**
   * Tasks that share the particles and meet at every barrier.
   */
  protected static int numTasks = Runtime.getRuntime().availableProcessors();

  protected static void parseArgs(final String[] args) {
    for (int i = 0; i < args.length; i++) {
      switch (args[i]) {
        case "-s":
          size = Integer.parseInt(args[++i]);
          break;
        case "-m":
          moves = Integer.parseInt(args[++i]);
          break;
        case "-t":
          numTasks = Integer.parseInt(args[++i]);
          break;
      }
    }
  }

  protected static void printArgs() {
    System.out.printf("%25s = %-10s \n", "Size", size);
    System.out.printf("%25s = %-10s \n", "Particles", 4 * size * size * size);
    System.out.printf("%25s = %-10s \n", "Moves per iteration", moves);
    System.out.printf("%25s = %-10s \n", "Tasks", numTasks);
  }
}
