import com.mirafen.View;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Opens a window with a View. With a file name on the command line the View shows that
 * workbook; without one it shows a small workbook it fills itself.
 *
 * Run against the built classes: java -cp target/classes examples/ViewExample.java [workbook.xls]
 */
public class ViewExample
{
    public static void main(String[] args)
    {
        SwingUtilities.invokeLater(() -> {
            try
            {
                View view = new View();
                if (args.length > 0)
                {
                    view.read(args[0]);
                }
                else
                {
                    fill(view);
                }
                JFrame frame = new JFrame(args.length > 0 ? args[0] : "View");
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.getContentPane().add(view, BorderLayout.CENTER);
                frame.setSize(800, 500);
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
                view.requestFocusInWindow();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                System.exit(1);
            }
        });
    }

    /** a small price list with a total */
    private static void fill(View view) throws Exception
    {
        String[][] rows = {
            {"Item", "Quantity", "Price", "Amount"},
            {"Pencils", "12", "0.45", "=B2*C2"},
            {"Paper", "5", "4.20", "=B3*C3"},
            {"Folders", "8", "1.15", "=B4*C4"},
            {"Total", "", "", "=SUM(D2:D4)"},
        };
        for (int r = 0; r < rows.length; r++)
        {
            for (int c = 0; c < rows[r].length; c++)
            {
                if (rows[r][c].length() > 0)
                {
                    view.setEntry(r, c, rows[r][c]);
                }
            }
        }
        view.setColWidth(0, 12 * 256);
        view.setSelection(1, 1, 1, 1);
    }
}
