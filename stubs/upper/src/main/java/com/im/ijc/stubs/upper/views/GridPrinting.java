/* Stand-in for the absent forms module's printing: prints the grid's table with java.awt.print (print, print to a
   PostScript file chosen in a dialog, preview of the pages in a dialog) on the page format Page Setup stored. */
package com.im.ijc.stubs.upper.views;

import com.im.ijc.core.api.util.IJCCoreUtils;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import javax.print.DocFlavor;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.plaf.basic.BasicFileChooserUI;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.text.PrintPreferences;
import org.openide.util.NbBundle;

final class GridPrinting {

    private static final int MAX_PREVIEW_PAGES = 20;

    private GridPrinting() {
    }

    static void print(JTable table, String title, AbstractViewTopComponent.PrintType type) {
        Printable printable = table.getPrintable(JTable.PrintMode.FIT_WIDTH, new MessageFormat(title), new MessageFormat("{0}"));
        PrinterJob job = IJCCoreUtils.PrintUtilities.getPrinterJob(); // the job and page format of the core's Page Setup
        PageFormat page = PrintPreferences.getPageFormat(job);
        try {
            switch (type) {
                case PRINT: {
                    job.setJobName(title);
                    job.setPrintable(printable, page);
                    if (job.printDialog()) {
                        job.print();
                    }
                    break;
                }
                case PRINT_TO_FILE: {
                    File file = askFile(title);
                    if (file != null) {
                        printToFile(printable, page, title, file);
                    }
                    break;
                }
                default:
                    preview(printable, page, title);
                    break;
            }
        } catch (PrinterException ex) {
            DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(
                    NbBundle.getMessage(GridPrinting.class, "MSG_PrintFailed", ex.getMessage()), NotifyDescriptor.ERROR_MESSAGE));
        }
    }

    /** The file chooser shown as the panel of a dialog; null when cancelled. */
    private static File askFile(String title) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogType(JFileChooser.SAVE_DIALOG);
        chooser.setControlButtonsAreShown(false);
        chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), title + ".ps"));
        DialogDescriptor dd = new DialogDescriptor(chooser, NbBundle.getMessage(GridPrinting.class, "TITLE_PrintToFile", title));
        if (DialogDisplayer.getDefault().notify(dd) != DialogDescriptor.OK_OPTION) {
            return null;
        }
        // a name typed into the chooser's field is not its selected file until approved
        String typed = chooser.getUI() instanceof BasicFileChooserUI ? ((BasicFileChooserUI) chooser.getUI()).getFileName() : null;
        File selected = chooser.getSelectedFile();
        if (typed != null && !typed.isEmpty() && (selected == null || !typed.equals(selected.getName()))) {
            File f = new File(typed);
            selected = f.isAbsolute() ? f : new File(chooser.getCurrentDirectory(), typed);
        }
        return selected;
    }

    /** Prints to the file as PostScript through the JDK's stream print service (no printer needed). */
    static void printToFile(Printable printable, PageFormat page, String title, File file) throws PrinterException {
        StreamPrintServiceFactory[] factories = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
                DocFlavor.SERVICE_FORMATTED.PRINTABLE, "application/postscript");
        if (factories.length == 0) {
            throw new PrinterException("No PostScript stream print service");
        }
        try (OutputStream out = new FileOutputStream(file)) {
            StreamPrintService service = factories[0].getPrintService(out);
            PrinterJob job = PrinterJob.getPrinterJob();
            job.setJobName(title);
            job.setPrintService(service);
            job.setPrintable(printable, page);
            job.print();
            service.dispose();
        } catch (IOException ex) {
            throw new PrinterException(ex.getMessage());
        }
    }

    /** Renders the pages into images and shows them. */
    static void preview(Printable printable, PageFormat pf, String title) throws PrinterException {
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
