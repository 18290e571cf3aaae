package edu.belsara.hj.benchmarks.pbbs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads the text forms of point sets and triangulations: numbers separated by white space, after
 * an optional header word (such as {@code pbbs_sequencePoint2d} or {@code pbbs_triangles}).
 */
public class GeometryIO {

  /**
   * One point per {@code x y} pair.
   */
  public static Geometry.Point2d[] readPoint2dFromFile(final String file) throws IOException {
    final double[] d = readNumbers(file);
    final Geometry.Point2d[] points = new Geometry.Point2d[d.length / 2];
    for (int i = 0; i < points.length; i++) {
      points[i] = new Geometry.Point2d(d[2 * i], d[2 * i + 1]);
    }
    return points;
  }

  /**
   * The point count n and triangle count m, then n {@code x y} pairs, then m triples of point
   * indices, each triangle counter-clockwise.
   */
  public static Geometry.Triangles readTrianglesFromFile(final String file) throws IOException {
    final double[] d = readNumbers(file);
    final int n = (int) d[0];
    final int m = (int) d[1];
    final Geometry.Point2d[] points = new Geometry.Point2d[n];
    for (int i = 0; i < n; i++) {
      points[i] = new Geometry.Point2d(d[2 + 2 * i], d[3 + 2 * i]);
    }
    final Geometry.Triangle[] triangles = new Geometry.Triangle[m];
    for (int i = 0, k = 2 + 2 * n; i < m; i++, k += 3) {
      triangles[i] = new Geometry.Triangle((int) d[k], (int) d[k + 1], (int) d[k + 2]);
    }
    return new Geometry.Triangles(n, m, points, triangles);
  }

  private static double[] readNumbers(final String file) throws IOException {
    final String[] words = new String(Files.readAllBytes(Paths.get(file))).trim().split("\\s+");
    final int first = words[0].matches("[A-Za-z_].*") ? 1 : 0;
    final double[] numbers = new double[words.length - first];
    for (int i = 0; i < numbers.length; i++) {
      numbers[i] = Double.parseDouble(words[first + i]);
    }
    return numbers;
  }
}
