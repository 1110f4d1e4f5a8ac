/* Stand-in for the absent forms module's printing: prints the grid's table with java.awt.print (print, print to a
   file through the print service's file destination, preview of the pages in a dialog). */
package com.im.ijc.stubs.upper.views;

import com.im.ijc.core.api.views.AbstractViewTopComponent;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.text.MessageFormat;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.Destination;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;

final class GridPrinting {

    private static final int MAX_PREVIEW_PAGES = 20;

    private GridPrinting() {
    }

    static void print(JTable table, String title, AbstractViewTopComponent.PrintType type) {
        Printable printable = table.getPrintable(JTable.PrintMode.FIT_WIDTH, new MessageFormat(title), new MessageFormat("{0}"));
        try {
            switch (type) {
                case PRINT: {
                    PrinterJob job = PrinterJob.getPrinterJob();
                    job.setJobName(title);
                    job.setPrintable(printable);
                    if (job.printDialog()) {
                        job.print();
                    }
                    break;
                }
                case PRINT_TO_FILE: {
                    JFileChooser chooser = new JFileChooser();
                    chooser.setSelectedFile(new File(title + ".ps"));
                    if (chooser.showSaveDialog(table) == JFileChooser.APPROVE_OPTION) {
                        printToFile(printable, title, chooser.getSelectedFile());
                    }
                    break;
                }
                default:
                    preview(printable, title);
                    break;
            }
        } catch (PrinterException ex) {
            DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(
                    NbBundle.getMessage(GridPrinting.class, "MSG_PrintFailed", ex.getMessage()), NotifyDescriptor.ERROR_MESSAGE));
        }
    }

    /** Prints to the file through the default print service's file destination. */
    static void printToFile(Printable printable, String title, File file) throws PrinterException {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setJobName(title);
        job.setPrintable(printable);
        HashPrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
        attrs.add(new Destination(file.toURI()));
        job.print(attrs);
    }

    /** Renders the pages into images and shows them. */
    static void preview(Printable printable, String title) throws PrinterException {
        PageFormat pf = PrinterJob.getPrinterJob().defaultPage();
        JPanel pages = new JPanel();
        pages.setLayout(new BoxLayout(pages, BoxLayout.Y_AXIS));
        for (int i = 0; i < MAX_PREVIEW_PAGES; i++) {
            BufferedImage img = new BufferedImage((int) pf.getWidth(), (int) pf.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            int r = printable.print(g, pf, i);
            g.dispose();
            if (r == Printable.NO_SUCH_PAGE) {
                break;
            }
            pages.add(new JLabel(new ImageIcon(img)));
        }
        DialogDisplayer.getDefault().notify(new DialogDescriptor(new JScrollPane(pages),
                NbBundle.getMessage(GridPrinting.class, "TITLE_PrintPreview", title)));
    }
}
