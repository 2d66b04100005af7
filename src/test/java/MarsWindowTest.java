/*
 * Opens real Mars windows from arguments, works their Swing controls on the event thread, and then
 * reads the controller. find walks the component tree depth-first; button looks up a JButton by
 * its exact label, and click presses it through invokeAndWait, so the button's listeners have run
 * before the next line. waitFor polls for results that arrive later from the runner thread or from
 * dialogs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The window's jobs; they need a display (xvfb-run). No test closes a window: that exits the JVM.
 */
public class MarsWindowTest
{
    static Component find(Container root, Predicate<Component> p)
    {
        for (Component child : root.getComponents())
        {
            if (p.test(child))
                return child;
            // Components that are not containers are leaves. Searching each child fully before its
            // next sibling means that, with several matches, the first in depth-first component
            // order wins.
            Component found = child instanceof Container ? find((Container) child, p) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    static JButton button(Mars m, String text)
    {
        return (JButton) find(m.v, b -> b instanceof JButton && text.equals(((JButton) b).getText()));
    }

    static void click(Mars m, String text) throws Exception
    {
        SwingUtilities.invokeAndWait(button(m, text)::doClick);
    }

    static void waitFor(String what, java.util.function.BooleanSupplier done) throws Exception
    {
        // Polls every 100 ms up to 300 times, about 30 seconds. It then asserts once more, so a
        // failure names what never happened.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(what, done.getAsBoolean());
    }

    @Test
    public void fieldsShowAndGenerateTheParameters() throws Exception
    {
        Mars m = new Mars(new String[] { "-seed", "5", "-rovers", "6", "-a_pockets", "100" });
        // Fields 0, 1 and 2 show seed, rovers and a_pockets as given on the command line.
        assertEquals("5 6 100", m.v.getParam(0) + " " + m.v.getParam(1) + " " + m.v.getParam(2));

        // Generate Map reads the edited fields, so 8 rovers give eight rover positions and 120
        // pockets of type 0.
        SwingUtilities.invokeAndWait(() -> { m.v.params[1].setText("8"); m.v.params[2].setText("120"); });
        click(m, "Generate Map");
        assertEquals(8, m.c.roverX.length);
        assertEquals(120, m.c.noOfMineralPockets[0]);

        // New Parameters and Map draws a fresh seed and fresh counts, then writes them back into
        // the fields.
        click(m, "New Parameters and Map");
        assertNotEquals("5", m.v.getParam(0));
        assertEquals(m.c.getSeed() + " " + m.c.rovers + " " + m.c.a_pockets,
                m.v.getParam(0) + " " + m.v.getParam(1) + " " + m.v.getParam(2));
        assertTrue(m.c.rovers >= 5 && m.c.rovers <= 10);
    }

    @Test
    public void speedSetsThePause() throws Exception
    {
        Mars m = new Mars(new String[] { "-speed", "100" });
        // Speed 100 gives ST 0. Slider 80 gives 20, and slider 0 gives 5000.
        assertEquals(0, m.c.ST);
        JSlider slider = (JSlider) find(m.v, s -> s instanceof JSlider);
        SwingUtilities.invokeAndWait(() -> slider.setValue(80));
        assertEquals(20, m.c.ST);
        SwingUtilities.invokeAndWait(() -> slider.setValue(0));
        assertEquals(5000, m.c.ST);
    }

    @Test
    public void startRunsTheProgramAndStopEndsIt() throws Exception
    {
        Mars m = new Mars(new String[] { "-seed", "3", "-speed", "100" });
        // What the child writes to stderr must appear in the window's err area along with the
        // score line.
        String solver = MarsTest.script("echo solver says hello >&2; echo 0 700 500; echo 0 500 500");
        SwingUtilities.invokeAndWait(() -> m.v.fileName.setText(solver));
        click(m, "Start Simulation");
        m.c.current.join(60000);
        assertTrue(m.c.getScore() > 0);
        waitFor("stderr and score shown", () -> m.v.err.getText().contains("solver says hello")
                && m.v.err.getText().contains("You scored " + m.c.getScore() + " points"));

        // With every cell scanned the map is white, so black pixels can come only from the totals.
        BufferedImage shot = new BufferedImage(m.v.sim.getWidth(), m.v.sim.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Marking every type-0 cell with -1 and then calling rebuffer(1) and paint happens on the
        // event thread, where Swing components are meant to be touched.
        SwingUtilities.invokeAndWait(() ->
        {
            for (int[] column : m.c.minerals[0])
                Arrays.fill(column, -1);
            m.v.sim.rebuffer(1);
            m.v.sim.paint(shot.getGraphics());
        });
        int black = 0;
        for (int x = 0; x < shot.getWidth(); x++)
            for (int y = 0; y < shot.getHeight(); y++)
                if ((shot.getRGB(x, y) & 0xffffff) == 0)
                    black++;
        assertTrue("delivered totals drawn", black > 0);

        // exec makes sleep replace the shell, so run.pr is the sleeping process itself and ending
        // it ends the child.
        String sleeper = MarsTest.script("exec sleep 60");
        SwingUtilities.invokeAndWait(() -> m.v.fileName.setText(sleeper));
        click(m, "Start Simulation");
        Mars.Controller.Runner run = m.c.current;
        // pr is set only once the child has started; a Stop before then would find no process to
        // end.
        waitFor("child started", () -> run.pr != null);
        click(m, "Stop Simulation");
        // The process must already be dead when click returns. The runner thread then has 10
        // seconds to finish.
        assertFalse(run.pr.isAlive());
        run.join(10000);
        assertFalse(run.isAlive());
    }

    @Test
    public void goStartsTheRunWhenTheWindowOpens() throws Exception
    {
        // -go starts the run as soon as the window opens. The single move goes 10 east and never
        // returns to base, so the score is 0.
        Mars m = new Mars(new String[] { "-go", "-speed", "100", "-exec", MarsTest.script("echo 0 510 500") });
        m.c.current.join(60000);
        waitFor("score shown", () -> m.v.err.getText().contains("You scored 0 points"));
    }

    @Test
    public void selectExecutableTakesTheChosenFile() throws Exception
    {
        Mars m = new Mars(new String[0]);
        File chosen = File.createTempFile("solver", ".sh");
        chosen.deleteOnExit();
        // invokeLater, not invokeAndWait, because the click opens a chooser that waits for a
        // choice; waiting on the click would block the test until the chooser closed.
        SwingUtilities.invokeLater(button(m, "Select Executable")::doClick);
        JFileChooser[] chooser = new JFileChooser[1];
        waitFor("chooser open", () ->
        {
            // Searches other showing windows for the chooser. The one-element array lets the
            // lambda keep what it found.
            for (Window w : Window.getWindows())
                if (w.isShowing() && w != m.v && chooser[0] == null)
                    chooser[0] = (JFileChooser) find(w, f -> f instanceof JFileChooser);
            return chooser[0] != null;
        });
        SwingUtilities.invokeAndWait(() -> { chooser[0].setSelectedFile(chosen); chooser[0].approveSelection(); });
        // Choosing the file sets the controller's process to its path and the window's file field
        // to the same text.
        waitFor("path taken", () -> chosen.getPath().equals(m.c.process));
        assertEquals(chosen.getPath(), m.v.fileName.getText());
    }
}
