/*
 * Checks RTree against a brute-force overlap test on 300 random boxes from a fixed seed, for trees
 * built by STR packing and by inserting one entry at a time. It then checks removal, splits of
 * repeated points and underfull nodes, the console main driven through a child JVM's standard
 * input, and the plot window's drawing. Each entry's payload is its own box array, and Java arrays
 * hash by identity, so result sets compare entries by identity.
 */
package oracle.spatial.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RTreeTest
{
  /**
   * 300 is a multiple of 3, so removing every third index removes exactly 100 entries.
   */
  static final int N = 300;

  static double[][][] boxes()
  {
    // The fixed seed makes the boxes repeatable. Each side is at most 1/20 long, so every box lies
    // within 0 to 1.05 on both axes.
    Random random = new Random(7);
    double[][][] boxes = new double[N][][];
    for (int i = 0; i < N; i++)
    {
      double x = random.nextDouble(), y = random.nextDouble();
      // Each box is laid out as {{xmin, xmax}, {ymin, ymax}}.
      boxes[i] = new double[][] { { x, x + random.nextDouble() / 20 }, { y, y + random.nextDouble() / 20 } };
    }
    return boxes;
  }

  static RTree packed(double[][][] boxes) throws Exception
  {
    RTree tree = new RTree(2, 8, 2);
    // packTree reuses the arrays it is given, down to the boxes' own, so it gets copies
    double[][][] copies = new double[N][][];
    for (int i = 0; i < N; i++)
      copies[i] = new double[][] { boxes[i][0].clone(), boxes[i][1].clone() };
    // The payloads are the original boxes, so searches return the originals even though packTree
    // worked on the copies.
    tree.packTree(copies, java.util.Arrays.copyOf(boxes, N, Object[].class));
    return tree;
  }

  /**
   * Intervals are closed, so boxes that only touch an edge of the query count as overlapping.
   */
  static Set<Object> bruteForce(double[][][] boxes, double[][] query)
  {
    Set<Object> found = new HashSet<Object>();
    for (double[][] box : boxes)
      if (box[0][0] <= query[0][1] && query[0][0] <= box[0][1] && box[1][0] <= query[1][1] && query[1][0] <= box[1][1])
        found.add(box);
    return found;
  }

  /**
   * Checks that search's boolean matches whether anything was added, and that no entry comes back
   * twice.
   */
  static Set<Object> search(RTree tree, double[][] query)
  {
    ArrayList result = new ArrayList();
    boolean found = tree.search(query, result);
    assertEquals(!result.isEmpty(), found);
    Set<Object> set = new HashSet<Object>(result);
    assertEquals(result.size(), set.size(), "no entry twice");
    return set;
  }

  @Test
  void searchAndRemoveInTreesBuiltBothWays() throws Exception
  {
    double[][][] boxes = boxes();
    RTree oneAtATime = new RTree(2, 8, 2);
    for (double[][] box : boxes)
      oneAtATime.addEntry(box, box);

    // The queries cover an inner square, a thin vertical strip, a corner that runs past the data,
    // a region beyond all boxes (empty result) and a region covering everything.
    double[][][] queries = { { { 0.1, 0.3 }, { 0.1, 0.3 } }, { { 0.5, 0.52 }, { 0, 1 } },
      { { 0.9, 2 }, { 0.9, 2 } }, { { 2, 3 }, { 2, 3 } }, { { 0, 1.1 }, { 0, 1.1 } } };
    for (RTree tree : new RTree[] { packed(boxes), oneAtATime })
    {
      assertEquals(N, tree.getEntryCount());
      for (double[][] query : queries)
        assertEquals(bruteForce(boxes, query), search(tree, query));

      // The tree's bounding box must contain every box.
      double[][] mbh = tree.getMBH();
      for (double[][] box : boxes)
        assertTrue(mbh[0][0] <= box[0][0] && box[0][1] <= mbh[0][1] && mbh[1][0] <= box[1][0] && box[1][1] <= mbh[1][1]);

      // removeEntry matches on both box and payload; removing the same pair again returns false.
      for (int i = 0; i < N; i += 3)
        assertTrue(tree.removeEntry(boxes[i], boxes[i]));
      assertFalse(tree.removeEntry(boxes[0], boxes[0]), "second removal");
      assertEquals(N - 100, tree.getEntryCount());
      // This query covers every box, because all coordinates lie between 0 and 1.05.
      double[][] all = { { -1, 2 }, { -1, 2 } };
      Set<Object> left = search(tree, all);
      assertEquals(N - 100, left.size());
      for (int i = 0; i < N; i++)
        assertEquals(i % 3 != 0, left.contains(boxes[i]));
    }
  }

  @Test
  void splitsAndRemovalsKeepEachEntryOnce()
  {
    // more copies of one point than a node holds: the new entry holds both extremes of the split
    RTree same = new RTree(2, 8, 2);
    double[][] point = { { 1, 1 }, { 1, 1 } };
    // Each copy has a distinct Integer payload, so all nine stay separate entries.
    for (int i = 0; i < 9; i++)
      same.addEntry(point, Integer.valueOf(i));
    assertEquals(9, search(same, point).size());

    // small nodes: removals leave a leaf and its parent underfull, and reinserting them splits the root
    double[][][] boxes = boxes();
    RTree tree = new RTree(2, 3, 2);
    for (double[][] box : boxes)
      tree.addEntry(box, box);
    double[][] all = { { -1, 2 }, { -1, 2 } };
    // Removes from the last index down to 1, leaving one entry, and after each removal a full
    // search must return exactly i entries.
    for (int i = N - 1; i > 0; i--)
    {
      assertTrue(tree.removeEntry(boxes[i], boxes[i]));
      assertEquals(i, search(tree, all).size());
    }
  }

  @Test
  void consoleRunsTypedOperations() throws Exception
  {
    Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
      "-cp", System.getProperty("java.class.path"), "oracle.spatial.util.RTree").redirectErrorStream(true).start();
    OutputStream in = p.getOutputStream();
    in.write("50\n0\n2\n0.5 0.5 0.5 0.5\n1\n0.499 0.501 0.499 0.501\n3\n0\n".getBytes());
    // Closing stdin gives the child end of input after the typed lines.
    in.close();
    String out = new String(p.getInputStream().readAllBytes());
    // A non-zero exit code fails the test and shows the child's whole output.
    assertEquals(0, p.waitFor(), out);
    assertTrue(out.contains("STR pack tree elapsed time"), out);
    assertTrue(out.contains("returned from search xmin, xmax, ymin, ymax\n0.5 0.5 0.5 0.5\n"), out);
    assertTrue(out.contains("entryCount: 51"), out);
  }

  @Test
  void plotWindowDrawsTheTree() throws Exception
  {
    RTree tree = packed(boxes());
    tree.showRTreePlot("R-tree");
    RTree.RTreePlot plot = null;
    // showRTreePlot returns nothing, so the window is found among the open frames.
    for (Frame frame : Frame.getFrames())
      if (frame instanceof RTree.RTreePlot && frame.isShowing())
        plot = (RTree.RTreePlot) frame;
    assertNotNull(plot);
    assertEquals("R-tree", plot.getTitle());

    BufferedImage image = new BufferedImage(840, 840, BufferedImage.TYPE_INT_RGB);
    // The plot paints onto an 840x840 image. The alpha byte is masked off so colours compare by
    // RGB only.
    plot.paint(image.getGraphics());
    Set<Integer> colours = new HashSet<Integer>();
    for (int x = 0; x < 840; x++)
      for (int y = 0; y < 840; y++)
        colours.add(image.getRGB(x, y) & 0xFFFFFF);
    assertTrue(colours.contains(Color.red.getRGB() & 0xFFFFFF), "entries one level above the leaves");
    assertTrue(colours.contains(Color.blue.getRGB() & 0xFFFFFF), "the level above");
    plot.dispose();
  }
}
