/*
 * Stand-in for the user's own program: the child process that Mars starts with -exec.
 * Run it from the project root as "java stubs/Solver.java". It reads the map that Mars sends,
 * sends each rover to a rich 20x20 block of its own and back to the base (500,500), one move a
 * line ("roverId x y"), and exits.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class Solver
{
    public static void main(String[] args) throws Exception
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in), 1 << 20);
        int rovers = Integer.parseInt(in.readLine().trim());

        // block sums of both types together; the map comes y outer, x inner
        int[][] block = new int[50][50];
        for (int m = 0; m < 2; m++)
        {
            StringTokenizer st = new StringTokenizer(in.readLine());
            for (int y = 0; y < 1000; y++)
                for (int x = 0; x < 1000; x++)
                    block[x / 20][y / 20] += Integer.parseInt(st.nextToken());
        }

        // Every cell lies within 710 of the base, so the way out and back stays within the 2000 fuel.
        for (int id = 0; id < rovers; id++)
        {
            int bx = 0, by = 0;
            for (int i = 0; i < 50; i++)
                for (int j = 0; j < 50; j++)
                    if (block[i][j] > block[bx][by])
                    {
                        bx = i;
                        by = j;
                    }
            block[bx][by] = -1;
            System.out.println(id + " " + (bx * 20 + 10) + " " + (by * 20 + 10));
            System.out.println(id + " 500 500");
            System.out.flush();
        }
        System.err.println("Solver: sent " + rovers + " rovers out and back");
    }
}
