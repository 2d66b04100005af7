/*
 * Simulates rovers gathering two kinds of minerals on a 1000 by 1000 grid, with each move chosen
 * by an external process. Controller.generate builds a seeded map and puts every rover at the base
 * (500,500) with full fuel. A Runner thread then launches the executable, writes the map to its
 * standard input and reads "id x y" lines, charging fuel by distance, sweeping up minerals within
 * 10 cells of each path and unloading a rover's load when it stops exactly on the base. The score
 * is the smaller of the two delivered totals. View draws the shared Controller arrays and starts
 * runs from its buttons; with -novis all messages go to standard output instead.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Label;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Mars
{
    Controller c; // The controller
    View v;       // The view
    /**
     * Index 0 (seed) is read on its own by the buttons, while generate copies indices 1 and up
     * into Controller fields of the same name by reflection, so each entry must match a Controller
     * field name exactly.
     */
    String[] paramNames =       // the parameter names in the order displayed in the window
        new String[] { "seed", "rovers", "a_pockets" };

    /**
     * A Runner holds runlock for its whole run, so a run started before the previous runner leaves
     * waits before launching its process; movelock wraps each move's state update in the runner.
     */
    static Object runlock = new Object();
    static Object movelock = new Object();

    /**
     * The controller which runs everything
     */
    class Controller
    {
        /**
         * The user-entered command line; when a window exists, getProcess reads the text field
         * instead, so this value matters mainly with -novis.
         */
        String process = "Enter your executable and its arguments here";
        /**
         * current is the running Runner, or null after stop; r is the map's Random, which newSeed
         * also draws from, so it is null until generate has run.
         */
        Runner current;
        Random r;
        /**
         * ST is the pause in milliseconds after each drawn move, and 0 means no pause; slide only
         * records the slider position.
         */
        int ST = 20,      // Time to sleep between moves
            slide = 80;    // Value of slider
        /**
         * When generate is called without random parameters, a rovers or a_pockets value of 0
         * means "draw one from the seed".
         */
        int seed,         // generation seed
            rovers,       // the number of rovers in this test case
            a_pockets,    // the number of pockets of type A minerals in this test case
            bpockets;      // the number of pockets of type B minerals in this test case

        int C,            // unused
            score,        // our current score
            time;         // time counter, reset when a run starts

        /**
         * Indexed as minerals[type][x][y]. A cell that has been scanned holds -1 in both layers;
         * readers test only layer 0 for this mark.
         */
        int[][][] minerals;     // first index (0 or 1) tells which mineral it is, last two indicies are coords
        int[] noOfMineralPockets; //number of mineral pockets of each type
        int[] roverX;        // the rvers' x coord
        int[] roverY;        // the rovers' y coord
        double[] roverF;     // the rovers' fuel levels
        /**
         * Indexed as mineralsCollected[type][rover]: the load a rover carries until it stops on
         * the base.
         */
        int[][] mineralsCollected; // minerals collected
        int[] mineralsDelivered;   // total minerals delivered to the base across all rovers

        boolean running;      // whether or not the process is running
        /**
         * novis means no window exists, so messages are printed and no cell updates or repaints
         * are made; drop switches the per-move repaint from synchronous to queued.
         */
        boolean novis;
        boolean drop;

        /**
         * Both parameter draws are always taken from r, even when a value is supplied, so the map
         * layout for a given seed does not shift when rovers or a_pockets are overridden. Rovers
         * fall in 5..10 and a_pockets in 50..250.
         */
        public void generate(boolean randomParams, int seed)
        {
            this.seed = seed;
            r = new Random();
            r.setSeed(seed);

            if (randomParams)
            {
                rovers = r.nextInt(6) + 5;
                a_pockets = r.nextInt(201) + 50;
            }
            else
            {
                if (rovers == 0)
                    rovers = r.nextInt(6) + 5;
                else
                    r.nextInt(6);

                if (a_pockets == 0)
                    a_pockets = r.nextInt(201) + 50;
                else
                    r.nextInt(201);

                // With a window, the text fields overwrite the values just drawn. A non-numeric
                // field throws inside the loop, so it and any later fields keep their previous
                // values.
                if (v != null) {
                    try {
                        for (int i = 1; i < paramNames.length; i++)
                            getClass().getDeclaredField(paramNames[i]).set(this, new Integer(v.getParam(i)));
                    } catch (Exception e) { e.printStackTrace(); }
                }
            }

            // There are always 300 pockets in total: a_pockets 120 gives bpockets 180. An
            // a_pockets above 300 makes bpockets negative, and the type B loop then runs zero
            // times.
            bpockets = 300 - a_pockets;

            // Generate the map.
            minerals = new int[2][1000][1000];
            noOfMineralPockets = new int[2];
            //mark grid as empty
            for (int i = 0; i < 1000; i++)
                for (int j = 0; j < 1000; j++)
                    minerals[0][i][j] = minerals[1][i][j] = 0;

            noOfMineralPockets[0] = a_pockets;
            noOfMineralPockets[1] = bpockets;

            // Each pocket spreads 2000..4000 minerals around a uniform centre with a Gaussian
            // spread of 10..70 cells. Coordinates are rounded by adding 0.5 and truncating.
            // Samples landing off the grid are dropped, so pockets near an edge end up with fewer
            // minerals.
            for (int m = 0; m < 2; m++) {
                for (int i = 0; i < noOfMineralPockets[m]; i++) {
                    // generate number of minerals
                    int num_minerals = r.nextInt(2001)+2000;
                    // find the center of the pocket
                    int cx = r.nextInt(1000);
                    int cy = r.nextInt(1000);
                    // how dispersed around that point the mineral is
                    double std_dev = r.nextDouble()*60.0 + 10.0;

                    for(int j=0;j<num_minerals;j++)
                    {
                        int dx = (int)(r.nextGaussian()*std_dev+cx+0.5);
                        int dy = (int)(r.nextGaussian()*std_dev+cy+0.5);
                        // does our mineral lie within the grid?
                        if( (0 <= dx) && (dx < 1000) && (0 <= dy) && (dy < 1000) )
                            minerals[m][dx][dy]++;
                    }
                }
            }


            //clear the area around the base
            for (int i = 450; i <= 550; i++)
                for (int j = 450; j <= 550; j++)
                    minerals[0][i][j] = minerals[1][i][j] = 0;

            // initialize the rovers so they all are at the base
            roverX = new int[rovers];
            roverY = new int[rovers];
            roverF = new double[rovers];
            for (int i = 0; i < rovers; i++)
                roverX[i] = roverY[i] = 500;
            //every rover has maximum amount of fuel
            for (int i = 0; i < roverF.length; i++)
                roverF[i] = 2000;

            // initialize minerals collected and delivered
            mineralsCollected = new int[2][rovers];
            mineralsDelivered = new int[2];
        }


        /**
         * Collects all minerals within distance 10 of the path from the
         * rover's current position to (x, y).  They are added to an inventory
         * onboard the rover, and only deposited onto the base once the rover
         * returns to the base.  Scanned cells are marked with -1.
         */
        void collectMineralsScan(int rover, int x, int y)
        {
            int ax = roverX[rover];
            int ay = roverY[rover];

            // The scanned shape is symmetric in its endpoints, so the endpoints are swapped to
            // give ax <= x. After the swap, (ax, ay) may be the destination rather than the rover.
            if (ax > x)
            {
                int temp = ax;
                ax = x;
                x = temp;

                temp = ay;
                ay = y;
                y = temp;
            }

            double dx2 = x - ax;
            double dy2 = y - ay;

            // Only rows within 10 of either endpoint's y can touch the shape.
            int miny =  Math.max(Math.min(ay, y) - 10, 0);
            int maxy =  Math.min(Math.max(ay, y) + 10, 999);
            int dy = y - ay;
            // This is the horizontal half-width of a strip whose perpendicular half-width is 10,
            // i.e. 10 divided by the sine of the path's angle. Example: (500,500) to (530,540) has
            // length 50 and dy 40, so halfWidth is 12.5. With dy 0 the double division gives
            // infinity, but halfWidth is only used when dy != 0.
            double halfWidth = 10 * Math.hypot(x - ax, y - ay) / Math.abs(dy);


            // Squared segment length, used to project strip edge points onto the segment. A
            // zero-length move also has dy 0, so the division by l2 below never runs in that case.
            double l2 = ((double)(ax-x))*(ax-x)+((double)(ay-y))*(ay-y);

            for (int i = miny; i <= maxy; i++)
            {
                // horizontal extent [l, r] of the scanned strip in row i
                int l = 999;
                int r = 0;
                int discMax = 0;
                int discMin = 999;

                // Horizontal moves skip the band. The two discs still cover the whole path,
                // because the row interval runs from the leftmost disc edge to the rightmost one.
                if (y - ay != 0)
                {
                    // The left edge is the centre line's x at this row minus halfWidth, rounded
                    // up. For (500,500) to (530,540) at row 520: the centre is 515, so left is
                    // 503, and its projection (3*30 + 20*40)/2500 = 0.356 lies within [0,1], so l
                    // becomes 503. An edge point whose projection falls outside [0,1] lies beyond
                    // an end of the segment and is ignored here, leaving the discs to cover that
                    // end.
                    int left = (int)(ax + (double)((i - ay) * (x - ax)) / dy - halfWidth + .999999999);
                    double projection = ((left - ax) * dx2 + (i - ay) * dy2) / l2;
                    if (projection >= 0 && projection <= 1)
                        l = left;

                    // The right edge is the same centre line plus halfWidth, truncated. In the
                    // example above it is (int)527.5 = 527, with projection 0.644, so r becomes
                    // 527.
                    int right = (int)(ax - (double)((ay - i) * (x - ax)) / dy + halfWidth);
                    projection = ((right - ax) * dx2 + (i - ay) * dy2) / l2;
                    if (projection >= 0 && projection <= 1)
                        r = right;
                }


                // Chord of the radius-10 disc at (ax, ay) in this row. At 5 rows away, sqrt(75)
                // truncates to 8, giving columns ax-8..ax+8. A negative value means the row misses
                // the disc.
                double halfChordSq = 10*10 - (ay - i) * (ay - i);
                if (halfChordSq >= 0)
                {
                    int halfChord = (int) Math.sqrt(halfChordSq);
                    int discLeft = ax - halfChord;
                    if (discLeft < discMin)
                        discMin = discLeft;
                    int discRight = ax + halfChord;
                    if (discRight > discMax)
                        discMax = discRight;
                }

                halfChordSq = 10*10 - (y - i) * (y - i);
                if (halfChordSq >= 0)
                {
                    int halfChord = (int) Math.sqrt(halfChordSq);
                    int discLeft = x - halfChord;
                    if (discLeft < discMin)
                        discMin = discLeft;
                    int discRight = x + halfChord;
                    if (discRight > discMax)
                        discMax = discRight;
                }


                // l and r widen to the hull of the band and both discs.
                if (discMin < l)
                    l = discMin;
                if (discMax > r)
                    r = discMax;

                if (l < 0)
                    l = 0;
                if (r > 999)
                    r = 999;

                // The -1 mark in layer 0 stops a cell from being counted twice, both within one
                // scan and across later scans by any rover. Each newly scanned cell is pushed to
                // the view's image.
                for (int j = l; j <= r; j++)
                    if(minerals[0][j][i] != -1)
                    {
                        mineralsCollected[0][rover] += minerals[0][j][i];
                        mineralsCollected[1][rover] += minerals[1][j][i];
                        minerals[0][j][i] = minerals[1][j][i] = -1;
                        if (!novis)
                            v.update(j, i);
                    }
            }
        }



        /**
         * Runs one simulation on its own thread. It owns the child process, a reader on the
         * child's standard output, the child's raw error stream, a writer to its standard input
         * and the shutdown hook for this run.
         */
        class Runner extends Thread
        {
            Process pr;
            BufferedReader input;
            InputStream error;
            DataOutputStream os;
            Thread hook;


            /**
             * Sends the rover count on the first line, then one line per mineral type holding
             * 1,000,000 space-separated counts in row order (y outer, x inner). The last space of
             * each layer is overwritten with the newline. The whole text is built in memory and
             * written at once.
             */
            void writeParams() throws IOException {
                StringBuffer sb = new StringBuffer();
                sb.append(rovers).append('\n');
                for (int m = 0; m < 2; m++) {
                    for (int row = 0; row < 1000; row++) {
                        for (int col = 0; col < 1000; col++) {
                            sb.append(minerals[m][col][row]).append(' ');
                        }
                    }
                    sb.setCharAt(sb.length() - 1, '\n');
                }
                os.write(sb.toString().getBytes());
                os.flush();
            }

            /**
             * Parses the first three whitespace-separated integers of one line; extra tokens are
             * ignored. End of stream gives null. Too few tokens or a non-number throws an
             * unchecked exception, which reaches runTest's general handler and ends the run
             * without a score.
             */
            int[] next() throws IOException {
                String s = input.readLine();
                if (s == null)
                    return null;
                StringTokenizer st = new StringTokenizer(s);
                int[] ret = new int[3];
                ret[0] = Integer.parseInt(st.nextToken());
                ret[1] = Integer.parseInt(st.nextToken());
                ret[2] = Integer.parseInt(st.nextToken());
                return ret;
            }

            /**
             * The child is destroyed, and its shutdown hook removed, however the run ends.
             */
            public void run()
            {
                // runTest catches its own exceptions, so this cleanup runs after every run.
                runTest();
                if (pr != null)
                    pr.destroy();
                if (hook != null)
                    Runtime.getRuntime().removeShutdownHook(hook);
            }

            public void runTest()
            {
                // Setting this before the process starts lets the move loop and the error pump run
                // until stop clears it.
                running = true;

                try
                {
                    synchronized (Mars.runlock)
                    {
                        pr = Runtime.getRuntime().exec(getProcess());

                        input = new BufferedReader(new InputStreamReader(pr.getInputStream()));
                        error = pr.getErrorStream();
                        os = new DataOutputStream(pr.getOutputStream());

                        // Kills the child when the JVM exits. Each run's hook is removed when the run
                        // ends.
                        Runtime.getRuntime().addShutdownHook(hook = new Thread(new Runnable()
                        {
                            public void run()
                            {
                                pr.destroy();
                            }
                        }));

                        // These are reset while runlock is held, so a waiting run cannot reset
                        // them during another run.
                        time = score = 0;

                        // Forwards the child's standard error in chunks of up to 50000 bytes until
                        // end of stream, a read error, or running going false. running is tested
                        // after each read returns, so a chunk read after stop is dropped.
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                    byte[] msg = new byte[50000];
                                    int len;

                                    while ((len = error.read(msg)) > 0 && running)
                                    {
                                        addMessage(new String(msg, 0, len));
                                    }

                                    addMessage("\n");
                                }
                                catch (Exception e)
                                {
                                }
                            }
                        }).start();

                        // send the map to the process
                        writeParams();


                        // Any bad line ends the loop with a message. The score is still computed
                        // and the end marker is still sent after the loop.
                        while(running)
                        {
                            int[] rmove = next();

                            if(rmove == null)
                            {
                                addFatalError("Program terminated\n");
                                break;
                            }

                            if (rmove[0] < 0 || rmove[0] >= rovers)
                            {
                                addFatalError("Invalid roverId: " + rmove[0]);
                                break;
                            }
                            if (rmove[1] < 0 || rmove[1] >= 1000)
                            {
                                addFatalError("Invalid x_coord: " + rmove[1]);
                                break;
                            }
                            if (rmove[2] < 0 || rmove[2] >= 1000)
                            {
                                addFatalError("Invalid y_coord: " + rmove[2]);
                                break;
                            }

                            // The distance is charged before the check, so a move longer than the
                            // remaining fuel still drains it below zero and leaves the rover where
                            // it was. For example, fuel 30 and a move of 50 leaves -20. Fuel only
                            // decreases during a run, so later moves of that rover are refused
                            // too.
                            synchronized(movelock)
                            {
                                int id = rmove[0];
                                int newx = rmove[1];
                                int newy = rmove[2];

                                double dist = Math.hypot(roverX[id] - newx,
                                        roverY[id] - newy);
                                roverF[id] -= dist;

                                if (roverF[id] >= 0)
                                {
                                    collectMineralsScan(id, newx, newy);
                                    roverX[id] = newx;
                                    roverY[id] = newy;

                                    // Only stopping exactly on (500,500) unloads a rover; passing
                                    // through the base does not.
                                    if (newx == 500 && newy == 500)
                                    {
                                        mineralsDelivered[0] += mineralsCollected[0][id];
                                        mineralsDelivered[1] += mineralsCollected[1][id];
                                        mineralsCollected[0][id] = 0;
                                        mineralsCollected[1][id] = 0;
                                    }
                                }
                                else
                                {
                                    addMessage("Out of fuel: " + id + "\n");
                                }
                            }

                            // In a window each move is drawn and then paused for ST milliseconds,
                            // which sets the simulation speed.
                            if (!novis)
                            {
                                v.repaintSim(true);
                                if (ST != 0)
                                    Thread.sleep(ST);
                            }
                        }

                        // Only balanced deliveries count. For example, 12000 of type A and 9000 of
                        // type B scores 9000. "-1 -1" then tells the child the run is over. If the
                        // child has already exited, this write can throw, and the IOException
                        // message follows the score.
                        score = Math.min(mineralsDelivered[0], mineralsDelivered[1]);
                        addMessage("You scored " + score + " points\n");
                        os.writeBytes("-1 -1\n");
                        os.flush();
                    }
                }
                catch (IOException e)
                {
                    addMessage("Simulation over because communication between the visualizer and your process ended.\n");
                    addMessage(e.getMessage() + "\n");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }


        public int getScore()
        {
            return score;
        }

        public int getTime()
        {
            return time;
        }


        /**
         * Does not stop an existing runner; each caller calls stop first.
         */
        void start()
        {
            if (v != null)
                v.err.setText("");
            current = new Runner();
            current.start();
        }

        /**
         * Clearing running first lets the move loop and the error pump finish. Destroying the
         * child makes the runner's readLine return or fail, and waitFor blocks until the child has
         * exited. The runner thread itself is not joined; runlock keeps any next run from
         * launching until it leaves.
         */
        void stop()
        {
            running = false;
            if (current != null)
            {
                try
                {
                    if (current.pr != null)
                    {
                        current.pr.destroy();
                        current.pr.waitFor();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                current = null;
            }
        }

        /**
         * Draws from the Random left by the last generate, so the result follows from the previous
         * seed and parameters.
         */
        public int newSeed()
        {
            return r.nextInt();
        }


        public void setSeed(int i)
        {
            seed = i;
        }

        public int getSeed()
        {
            return seed;
        }


        /**
         * Looks up a field of Controller by name through reflection. Returns "ERR" if the name is
         * not a field.
         */
        public String getParameter(String paramName)
        {
            try
            {
                return getClass().getDeclaredField(paramName).get(this).toString();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return "ERR";
        }


        /**
         * Only int fields can be set; for any other type, or non-numeric text, the exception is
         * printed and the field is left unchanged.
         */
        public void setParameter(String fieldName, String value)
        {
            try
            {
                getClass().getDeclaredField(fieldName).set(this, Integer.parseInt(value));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        public int getSlide()
        {
            return slide;
        }

        public void setSlide(int slide)
        {
            this.slide = slide;
        }

        public void setPause(int pause)
        {
            ST = pause;
        }


        /**
         * Called from the runner and error-pump threads. It must not be called on the event
         * dispatch thread when a window exists, because View.addMessage may call invokeAndWait.
         */
        public void addMessage(String part)
        {
            if (novis)
                System.out.print(part);
            else
                v.addMessage(part);
        }


        public void addFatalError(String part)
        {
            addMessage(part);
        }


        public boolean drop()
        {
            return drop;
        }


        public void setDrop(boolean d)
        {
            drop = d;
        }
    }


    class View extends JFrame implements WindowListener, ChangeListener
    {
        JTextArea err;
        JTextField fileName;
        JScrollPane scroll;
        JSplitPane splitPane;
        JTextField[] params;
        int position;
        Vis sim;


        public void windowActivated(WindowEvent arg0) {}
        public void windowDeactivated(WindowEvent arg0) {}
        public void windowOpened(WindowEvent arg0) {}


        /**
         * Destroys the child process before the JVM exits.
         */
        public void windowClosing(WindowEvent arg0)
        {
            c.stop();
            System.exit(0);
        }


        public void windowClosed(WindowEvent arg0) {}
        public void windowIconified(WindowEvent arg0) {}
        public void windowDeiconified(WindowEvent arg0) {}

        void update(int x, int y)
        {
            sim.update(x, y);
        }


        /**
         * Draws the mineral grid into an image where each pixel covers a size-by-size block of
         * cells, then scales that image onto the panel with the rovers and totals drawn on top.
         */
        class Vis extends JPanel
        {
            BufferedImage bi = null;
            int size;

            /**
             * Recolours only the block that contains (x, y). Red tracks type A and green tracks
             * type B, each at 80 per mineral per cell averaged over the block and capped at 255.
             * Blue adds 40 for each unit past 255. With size 1: 3 type A gives red 240 and blue 0,
             * while 4 gives red 255 and blue 40*65, capped at 255. Any scanned cell in the block
             * turns the whole block white.
             */
            void update(int x, int y)
            {
                //We need to recalculate color of pixel
                Graphics g = bi.getGraphics();
                int gx = x/size;
                int gy = y/size;
                int new1 = 0, new2 = 0;
                for (int i = 0; i < size && gx*size+i < 1000; i++)
                    for (int j = 0; j < size && gy*size+j < 1000; j++)
                    {
                        if (c.minerals[0][gx*size+i][gy*size+j] < 0)
                        {
                            new1 = new2 = -1;
                            // Setting i past the loop bound also ends the outer loop after the
                            // break.
                            i = 1000;
                            break;
                        }
                        new1 += c.minerals[0][gx*size+i][gy*size+j];
                        new2 += c.minerals[1][gx*size+i][gy*size+j];
                    }

                if (new1 >= 0 && new2 >= 0)
                {
                    int B = Math.min(40*Math.max(0, new1*80/size/size-255) + 40*Math.max(0, new2*80/size/size-255), 255);
                    int R = Math.max(0, Math.min(new1*80/size/size, 255));
                    int G = Math.max(0, Math.min(new2*80/size/size, 255));
                    g.setColor(new Color(R, G, B));
                }
                else
                {
                    g.setColor(Color.white);
                }
                g.fillRect(gx, gy, 1, 1);
            }

            /**
             * Rebuilds the whole image from the grid. sz is 1000/size rounded up: size 3 gives 334
             * pixels, and the last block covers one column. The colour rule matches update.
             */
            void rebuffer(int s0)
            {
                size = s0;
                int sz = (1000+size-1)/size;
                bi = new BufferedImage(sz, sz, BufferedImage.TYPE_INT_RGB);
                Graphics g = bi.getGraphics();
                for (int i = 0; i < sz; i++)
                    for (int j = 0; j < sz; j++)
                    {
                        int new1 = 0, new2 = 0;
                        for (int k = 0; k < size && i*size+k < 1000; k++)
                            for (int l = 0; l < size && j*size+l < 1000; l++)
                            {
                                if (c.minerals[0][i*size+k][j*size+l] < 0)
                                {
                                    new1 = new2 = -1;
                                    k = 1000;
                                    break;
                                }
                                new1 += c.minerals[0][i*size+k][j*size+l];
                                new2 += c.minerals[1][i*size+k][j*size+l];
                            }

                        if (new1 >= 0 && new2 >= 0)
                        {
                            int B = Math.min(40*Math.max(0, new1*80/size/size-255) + 40*Math.max(0, new2*80/size/size-255), 255);
                            int R = Math.max(0, Math.min(new1*80/size/size, 255));
                            int G = Math.max(0, Math.min(new2*80/size/size, 255));
                            g.setColor(new Color(R, G, B));
                        }
                        else
                        {
                            g.setColor(Color.white);
                        }

                        g.fillRect(i, j, 1, 1);
                    }
            }

            public void paint(Graphics g0)
            {
                int s0 = Math.max(1, (999+Math.min(getWidth(), getHeight()))/Math.min(getWidth(), getHeight()));
                s0 = 1;
                // The buttons null bi after generate so that the next paint rebuilds the image
                // from the new map.
                if (bi == null || size != s0)
                {
                    rebuffer(s0);
                }

                Graphics2D g = (Graphics2D)g0;
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(Color.white);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setFont(new Font(g.getFont().getName(), Font.PLAIN, 40));
                // The layout is in grid units: two text lines of height margin above a 1000-unit
                // map. s fits that 1000 by 1000+2*margin box into the panel, and the translate
                // centres it. For a 800 by 900 panel with margin 40, s = min(0.8, 900/1080) = 0.8.
                int margin = g.getFontMetrics().getAscent();
                double s = Math.min((double)getWidth()/1000, (double)getHeight()/(1000+2*margin));
                g.scale(s, s);
                g.translate(((double)getWidth() - 1000*s)/2/s, ((double)getHeight() - (1000+2*margin)*s)/2/s);
                g.drawImage(bi, null, 0, 2*margin);
                g.setColor(Color.blue);
                // Each rover is a 20-unit circle centred on its cell, shifted down by the text
                // area.
                for (int i = 0; i < c.roverX.length; i++)
                    g.fillOval(c.roverX[i]-10, c.roverY[i]-10+2*margin, 20, 20);

                String score0 = "Type A Minerals: " + c.mineralsDelivered[0];
                String score1 = "Type B Minerals: " + c.mineralsDelivered[1];

                g.setColor(Color.black);
                g.drawString(score0, 0, margin);
                g.drawString(score1, 0, 2*margin);
            }
        }


        /**
         * height is the window height; the split divider sits 300 pixels above it to leave room
         * for the message area. The slider, the parameter fields and the command field start from
         * the Controller's current values, so generate must already have run.
         */
        public View(int height)
        {
            JSlider jsl = new JSlider(0, 0, 100, c.getSlide());
            jsl.addChangeListener(this);
            jsl.setMajorTickSpacing(20);
            jsl.setMinorTickSpacing(5);
            jsl.setPaintTicks(true);
            jsl.setPaintLabels(true);
            jsl.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

            sim = new Vis();
            err = new JTextArea("Standard Error from your program, as well as other messages will appear here");
            scroll = new JScrollPane(err);

            splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, sim, scroll);
            // leave room below the map for the message area
            splitPane.setDividerLocation(height - 300);
            JPanel ccp = new JPanel();
            ccp.setLayout(new BoxLayout(ccp, BoxLayout.PAGE_AXIS));
            JLabel l = new JLabel("Speed");
            l.setAlignmentX(Component.CENTER_ALIGNMENT);
            splitPane.setAlignmentX(Component.CENTER_ALIGNMENT);
            ccp.add(l);
            ccp.add(jsl);
            err.setEditable(false);

            JPanel paramp1 = new JPanel();
            paramp1.setLayout(new BoxLayout(paramp1, BoxLayout.LINE_AXIS));
            JPanel paramp2 = new JPanel();
            paramp2.setLayout(new BoxLayout(paramp2, BoxLayout.LINE_AXIS));

            params = new JTextField[paramNames.length];
            for (int i = 0; i < paramNames.length; i++)
            {
                params[i] = new JTextField(c.getParameter(paramNames[i]));
                // With three parameters, length/2 is 1, so seed and rovers go on the first row and
                // a_pockets on the second.
                if (i <= params.length / 2)
                {
                    paramp1.add(new Label(paramNames[i] + ": "));
                    paramp1.add(params[i]);
                }
                else
                {
                    paramp2.add(new Label(paramNames[i] + ": "));
                    paramp2.add(params[i]);
                }
            }

            paramp1.setAlignmentX(Component.CENTER_ALIGNMENT);
            paramp2.setAlignmentX(Component.CENTER_ALIGNMENT);
            JPanel cp = new JPanel();
            cp.setLayout(new BoxLayout(cp, BoxLayout.LINE_AXIS));
            JButton generateButton = new JButton("Generate Map");
            JButton newMapButton = new JButton("New Parameters and Map");
            JButton startButton = new JButton("Start Simulation");
            JButton stopButton = new JButton("Stop Simulation");

            cp.add(generateButton);
            cp.add(newMapButton);
            cp.add(startButton);
            cp.add(stopButton);

            generateButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent arg0)
                {
                    c.stop();
                    // Regenerates from the seed field and keeps the rover and pocket counts typed
                    // in the other fields. The seed field must hold an integer, or parseInt
                    // throws.
                    c.generate(false, Integer.parseInt(params[0].getText()));
                    sim.bi = null;
                    repaintSim(false);
                }
            });

            newMapButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent arg0)
                {
                    c.stop();
                    // An unchanged seed is replaced by a fresh one, so this button always gives a
                    // new map. Rovers and a_pockets are drawn again, and the fields are then
                    // refreshed to show them.
                    if(c.getSeed() == Integer.parseInt(params[0].getText()))
                    {
                        params[0].setText(String.valueOf(c.newSeed()));
                        c.generate(true, Integer.parseInt(params[0].getText()));
                    }
                    else
                    {
                        c.generate(true, Integer.parseInt(params[0].getText()));
                    }
                    for (int i = 1; i < params.length; i++)
                    {
                        params[i].setText(c.getParameter(paramNames[i]));
                    }
                    sim.bi = null;
                    repaintSim(false);
                }
            });

            startButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent arg0)
                {
                    c.stop();
                    try {
                        Thread.sleep(20);
                    } catch(Exception e) { e.printStackTrace(); }
                    // Each run starts on a freshly generated map, so no cell is already marked as
                    // scanned and every fuel tank is full.
                    c.generate(false, Integer.parseInt(params[0].getText()));
                    sim.bi = null;
                    repaintSim(false);
                    c.start();
                }
            });

            stopButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent arg0)
                {
                    c.stop();
                }
            });

            JPanel cpp = new JPanel();

            JButton selectButton = new JButton("Select Executable");
            fileName = new JTextField(c.process);

            cpp.add(selectButton);
            cpp.add(fileName);
            cpp.setLayout(new BoxLayout(cpp, BoxLayout.LINE_AXIS));

            selectButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent arg0)
                {
                    JFileChooser jfc = new JFileChooser();
                    if (jfc.showOpenDialog(View.this) == JFileChooser.APPROVE_OPTION)
                    {
                        fileName.setText(jfc.getSelectedFile().getPath());
                        // getProcess reads the text field when a window exists, so editing the
                        // field by hand also changes the command.
                        c.process = jfc.getSelectedFile().getPath();
                    }
                }
            });


            JPanel cp2 = new JPanel();
            cp2.setLayout(new BoxLayout(cp2, BoxLayout.PAGE_AXIS));
            cp2.add(paramp1);
            cp2.add(paramp2);
            cp2.add(cp);
            cp2.add(cpp);
            add(splitPane, BorderLayout.CENTER);
            add(ccp, BorderLayout.NORTH);
            add(cp2, BorderLayout.SOUTH);
            addWindowListener(this);
        }


        public void stateChanged(ChangeEvent arg0)
        {
            JSlider s = (JSlider)arg0.getSource();
            // Slider 80..100 maps linearly to 20..0 ms. Below 80, the pause grows exponentially up
            // to 5000 ms at 0.
            if (s.getValue() >= 80)
                c.setPause(100-s.getValue());
            else
                // exponential curve that meets the linear part at 80
                c.setPause((int)(5000*Math.pow(0.9333096363135965, s.getValue())));
        }


        void addMessage(final String message)
        {
            final JScrollBar bar = scroll.getVerticalScrollBar();
            // The view follows new text only while the user is not dragging the scrollbar and the
            // view is at the bottom or still where this method last scrolled to. Otherwise the
            // text is appended in place and position becomes -1, so the view stays put until the
            // user returns to the bottom.
            if (!bar.getValueIsAdjusting() && (bar.getValue() + bar.getVisibleAmount() == bar.getMaximum() || bar.getValue() == position))
            {
                Runnable r = new Runnable()
                {
                    public void run()
                    {
                        err.append(message);
                        bar.setValue(position = bar.getMaximum() - bar.getVisibleAmount());
                    }
                };

                try
                {
                    SwingUtilities.invokeAndWait(r);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                position = -1;
                err.append(message);
            }
        }


        void repaintSim(boolean fromRunner)
        {
            Runnable r = new Runnable()
            {
                public void run()
                {
                    sim.paintImmediately(0, 0, sim.getWidth(), sim.getHeight());
                }
            };

            // fromRunner is true only when called from the runner thread. invokeAndWait paints
            // synchronously, so each move is drawn before the next one, and it must not be called
            // on the event dispatch thread. With -drop, or from the buttons, repaint() only queues
            // a paint, so moves between frames can go unseen.
            if (!fromRunner || c.drop())
                sim.repaint();
            else
            {
                try
                {
                    SwingUtilities.invokeAndWait(r);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }


        /**
         * Returns the raw text; callers parse it and handle bad input themselves.
         */
        public String getParam(int i)
        {
            return params[i].getText();
        }
    }


    /**
     * Runtime.exec splits this string on whitespace, so the executable and its arguments share one
     * string, and a path containing spaces is split apart.
     */
    public String getProcess()
    {
        return v != null ? v.fileName.getText() : c.process;
    }


    public void setProcess(String s)
    {
        c.process = s;
        if (v != null)
            v.fileName.setText(s);
    }


    public static void main(String[] args)
    {
        new Mars(args);
    }


    /**
     * Options that take a value read the next argument, so a trailing option with no value throws.
     * -novis also sets go, and any "-name value" not listed below sets the Controller int field of
     * that name, for example -seed 7 or -rovers 8.
     */
    public Mars(String[] args)
  {
    int height = 1000, width = 1000;
    boolean go = false, exec = false;

        c = new Controller();

        for (int i = 0; i < args.length; i++)
        {
            if (args[i].equals("-exec"))
            {
                exec = true;
                setProcess(args[++i]);
            }
            else if (args[i].equals("-drop"))
            {
                c.setDrop(true);
            }
            else if (args[i].equals("-go"))
            {
                go = true;
            }
            else if (args[i].equals("-novis"))
            {
                go = c.novis = true;
            }
            else if (args[i].equals("-width"))
            {
                width = Integer.parseInt(args[++i]);
            }
            else if (args[i].equals("-height"))
            {
                height = Integer.parseInt(args[++i]);
            }
            else if (args[i].equals("-speed"))
            {
                int val = Integer.parseInt(args[++i]);
                c.setSlide(val);
                if (val >= 80)
                    c.setPause(100-val);
                else
                    c.setPause((int)(5000*Math.pow(0.9333096363135965, val)));
            }
            else if (args[i].startsWith("-"))
            {
                String paramName = args[i].substring(1);
                String val = args[++i];
                try
                {
                    // An unknown field or a non-integer value ends construction before any map or
                    // window exists.
                    c.getClass().getDeclaredField(paramName).set(c, new Integer(val));
                } catch (Exception e)
                {
                    System.err.println("Invalid parameters");
                    return;
                }
            }
        }


        if (c.novis && !exec)
        {
            System.err.println("You must specify the executable when using -novis");
            return;
        }

        // v is still null here, so the counts given on the command line are kept, and those left
        // at 0 are drawn from the seed, which defaults to 0. The View is built afterwards so its
        // fields show these values.
        c.generate(false, c.getSeed());
        if (!c.novis)
        {
            v = new View(height);
            v.setSize(width, height);
            v.setVisible(true);
        }
        else
        {
            System.out.println("rovers = " + c.rovers + ", a_pockets = " + c.a_pockets);
        }

        if (go)
            c.start();
    }
}
