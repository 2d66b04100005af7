/*
 * Drives Mars through its constructor with command-line arguments, with console output captured,
 * and then checks the controller that the last run left in the field mars. Headless runs start a
 * shell script from script() as the child program; it throws away the map and echoes moves of the
 * form "roverId x y". run waits up to a minute for the controller's runner thread, so the state
 * read afterwards is final. controller() returns a Controller from a "-novis" start that has no
 * executable, so no run is started and tests can call generate and collectMineralsScan directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * The headless jobs, the start errors, map generation, the scan and the move rules.
 */
public class MarsTest
{
    /**
     * Writes a child program that reads the map, then runs body; returns the -exec command.
     */
    static String script(String body) throws Exception
    {
        File f = File.createTempFile("mars", ".sh");
        f.deleteOnExit();
        // The map comes as three lines: the rover count and then one line for each mineral type,
        // as mapIsSentAsRoverCountThenOneLineATypeYOuter checks. head -n 3 reads and discards
        // those lines before the body prints its moves.
        Files.writeString(f.toPath(), "head -n 3 > /dev/null\n" + body + "\n");
        return "sh " + f.getPath();
    }

    Mars mars;

    /**
     * Runs new Mars(args) with stdout and stderr captured, waits for its run, returns the output.
     */
    String run(String... args) throws Exception
    {
        // Both streams go into one buffer, so messages keep their order. The finally block
        // restores the real streams even if the constructor throws; otherwise later tests would
        // print into this buffer.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        System.setErr(new PrintStream(buf, true));
        try
        {
            mars = new Mars(args);
            // current stays null when the start fails, so there is nothing to wait for. The join
            // timeout keeps a child that never exits from hanging the test for good.
            if (mars.c.current != null)
                mars.c.current.join(60000);
        }
        finally
        {
            System.setOut(out);
            System.setErr(err);
        }
        return buf.toString();
    }

    String moves(String moves, String... args) throws Exception
    {
        // Puts the fixed prefix "-novis -exec <script> -seed 3" first and appends the extra
        // arguments from index 5 on. For example, moves(m, "-rovers", "4") gives seven elements.
        String[] all = Arrays.copyOf(new String[] { "-novis", "-exec", script(moves), "-seed", "3" }, 5 + args.length);
        System.arraycopy(args, 0, all, 5, args.length);
        return run(all);
    }

    /** A controller with no window and no run. */
    Mars.Controller controller() throws Exception
    {
        run("-novis");
        return mars.c;
    }

    @Test
    public void headlessRunPrintsParametersAndScore() throws Exception
    {
        // Rover 0 goes east to (700,500) and rover 1 goes west to (300,500), and each comes back
        // to (500,500). The score is the smaller of the two types' delivered totals.
        String out = moves("echo 0 700 500; echo 0 500 500; echo 1 300 500; echo 1 500 500",
                "-rovers", "4", "-a_pockets", "120");
        Mars.Controller c = mars.c;
        int score = Math.min(c.mineralsDelivered[0], c.mineralsDelivered[1]);
        assertTrue(out, out.startsWith("rovers = 4, a_pockets = 120\n"));
        assertTrue(out, out.contains("Program terminated\n"));
        assertTrue(out, out.contains("You scored " + score + " points\n"));
        assertTrue(score > 0);
        assertEquals(score, c.getScore());
    }

    @Test
    public void mapIsSentAsRoverCountThenOneLineATypeYOuter() throws Exception
    {
        File sent = File.createTempFile("map", ".txt"), child = File.createTempFile("mars", ".sh");
        sent.deleteOnExit();
        child.deleteOnExit();
        Files.writeString(child.toPath(), "head -n 3 > " + sent + "\n");
        run("-novis", "-exec", "sh " + child, "-seed", "3", "-rovers", "6");
        String[] lines = Files.readString(sent.toPath()).split("\n");
        assertEquals(3, lines.length);
        assertEquals("6", lines[0]);
        for (int m = 0; m < 2; m++)
        {
            String[] counts = lines[m + 1].split(" ");
            // Each line holds 1000 × 1000 counts. Index i is x = i % 1000 and y = i / 1000, so y
            // is the outer loop; for example, i = 2005 is x 5, y 2.
            assertEquals(1000000, counts.length);
            for (int i = 0; i < counts.length; i++)
                assertEquals(mars.c.minerals[m][i % 1000][i / 1000], Integer.parseInt(counts[i]));
        }
    }

    @Test
    public void startErrorsStartNoRun() throws Exception
    {
        assertTrue(run("-novis", "-seed", "3").contains("You must specify the executable when using -novis"));
        assertNull(mars.c.current);
        for (String[] bad : new String[][] { { "-nosuch", "1" }, { "-seed", "x" } })
        {
            // Either an unknown option or a seed that is not a number makes the whole output
            // exactly "Invalid parameters" and starts no run.
            String[] args = { "-novis", "-exec", "true", bad[0], bad[1] };
            assertEquals("Invalid parameters\n", run(args));
            assertNull(mars.c.current);
        }
    }

    @Test
    public void generateRepeatsForASeedAndDrawsUnsetCounts() throws Exception
    {
        Mars.Controller drawn = controller();
        // Seed 11 with no counts set draws rovers in 5..10 and a_pockets in 50..250, with 300
        // pockets in all across the two types.
        drawn.generate(false, 11);
        assertTrue(drawn.rovers >= 5 && drawn.rovers <= 10);
        assertTrue(drawn.a_pockets >= 50 && drawn.a_pockets <= 250);
        assertEquals(300, drawn.noOfMineralPockets[0] + drawn.noOfMineralPockets[1]);

        Mars.Controller set = controller();
        // Picks a rover count that is sure to differ from the drawn one. Equal a_pockets and an
        // equal map then show that a set rover count does not change what the seed draws.
        set.rovers = drawn.rovers == 5 ? 6 : 5;
        set.generate(false, 11);
        assertEquals(drawn.a_pockets, set.a_pockets);
        assertTrue(Arrays.deepEquals(drawn.minerals, set.minerals));

        for (int m = 0; m < 2; m++)
            for (int x = 450; x <= 550; x++)
                for (int y = 450; y <= 550; y++)
                    assertEquals(0, set.minerals[m][x][y]);
    }

    /**
     * Gives the distance from P to segment AB by projecting P onto AB, clamping t to [0,1] and
     * measuring to that point. For example, P (550,510), A (500,500), B (600,500) gives t =
     * 5000/10000 = 0.5 and a distance of 10, which counts as within.
     */
    static double distance(int px, int py, int ax, int ay, int bx, int by)
    {
        double dx = bx - ax, dy = by - ay;
        double t = Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / (dx * dx + dy * dy)));
        return Math.hypot(px - ax - t * dx, py - ay - t * dy);
    }

    @Test
    public void scanTakesEveryCellWithin10OfThePath() throws Exception
    {
        Mars.Controller c = controller();
        c.novis = true;
        for (int[] move : new int[][] { { 600, 500 }, { 530, 540 } })
        {
            // Regenerates to reset the rover to (500,500), then sets every cell to 1 for type 0
            // and 2 for type 1. The collected totals must then be taken and 2 × taken, and scanned
            // cells turn to -1.
            c.generate(false, 3);
            for (int x = 0; x < 1000; x++)
            {
                Arrays.fill(c.minerals[0][x], 1);
                Arrays.fill(c.minerals[1][x], 2);
            }
            c.collectMineralsScan(0, move[0], move[1]);
            int taken = 0;
            // This box covers both paths from (500,500), to (600,500) and to (530,540), each
            // widened by 10.
            for (int x = 470; x <= 630; x++)
                for (int y = 470; y <= 570; y++)
                {
                    boolean within = distance(x, y, 500, 500, move[0], move[1]) <= 10;
                    assertEquals(x + "," + y, within, c.minerals[0][x][y] == -1);
                    assertEquals(within, c.minerals[1][x][y] == -1);
                    taken += within ? 1 : 0;
                }
            assertArrayEquals(new int[] { taken, 2 * taken }, new int[] { c.mineralsCollected[0][0], c.mineralsCollected[1][0] });
            // Moves the rover to the path's end by hand and scans back to the start. Every cell on
            // the way is already -1, so the totals must not grow.
            c.roverX[0] = move[0];
            c.roverY[0] = move[1];
            c.collectMineralsScan(0, 500, 500);
            assertArrayEquals(new int[] { taken, 2 * taken }, new int[] { c.mineralsCollected[0][0], c.mineralsCollected[1][0] });
        }
    }

    @Test
    public void outOfRangeMoveEndsTheRun() throws Exception
    {
        // There are three cases: id 4 when only ids 0 to 3 exist, x 1000 outside 0..999, and y -1.
        // The run ends at the bad move, so the valid second move never happens and rover 0 stays
        // at 500.
        String[][] cases = { { "4 500 500", "Invalid roverId: 4" }, { "0 1000 5", "Invalid x_coord: 1000" },
                { "0 5 -1", "Invalid y_coord: -1" } };
        for (String[] bad : cases)
        {
            String out = moves("echo " + bad[0] + "; echo 0 600 600", "-rovers", "4");
            assertTrue(out, out.contains(bad[1]));
            assertEquals(500, mars.c.roverX[0]);
        }
    }

    @Test
    public void movePastFuelIsRefused() throws Exception
    {
        // Both later moves are refused with a message naming rover 0, yet the run goes on to read
        // the third move. The rover stays where the first move put it.
        String out = moves("echo 0 999 999; echo 0 0 0; echo 0 999 998");
        assertTrue(out, out.contains("Out of fuel: 0\nOut of fuel: 0\n"));
        assertArrayEquals(new int[] { 999, 999 }, new int[] { mars.c.roverX[0], mars.c.roverY[0] });
    }

    @Test
    public void cargoIsDeliveredOnlyOnTheBase() throws Exception
    {
        // Rover 0 stops one cell off the base and keeps its cargo. Rover 1 ends on (500,500), so
        // its cargo moves to the delivered totals and its collected counts return to 0.
        moves("echo 0 700 500; echo 0 500 501; echo 1 300 500; echo 1 500 500");
        Mars.Controller c = mars.c;
        for (int m = 0; m < 2; m++)
        {
            assertTrue(c.mineralsCollected[m][0] > 0);
            assertEquals(0, c.mineralsCollected[m][1]);
            assertTrue(c.mineralsDelivered[m] > 0);
        }
    }
}
