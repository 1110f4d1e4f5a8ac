/*
 * Writes the values of one selected list to a text file, one value per line using toString, after
 * a save dialog and an overwrite confirmation. The file chooser is created lazily and kept in a
 * static field, so later exports start in the directory last used. exportList is public and
 * static, so it can be called without a node. enable allows export only when the schema permits
 * data export.
 */
package com.im.ijc.core.lists.actions;

import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.friend.security.AccessControls;
import com.im.ijc.core.api.actions.AbstractToolbarCookieAction;
import com.im.ijc.core.api.cookie.GenericListCookie;
import com.im.ijc.core.api.cookie.PermanentListCookie;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.cookie.TemporaryListCookie;
import com.im.ijc.core.api.lists.TemporaryList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;
import org.openide.windows.WindowManager;

public class ExportListAction extends AbstractToolbarCookieAction {

    /**
     * Appended to the proposed name to form the suggested file name.
     */
    private static final String DEFAULT_EXT = ".txt"; // NOI18N
    private static final Logger LOG =
            Logger.getLogger(ExportListAction.class.getName());
    /**
     * Shared by all exports and created on first use by getFileChooser.
     */
    private static JFileChooser fileChooser;

    @Override
    protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    @Override
    protected Class<?>[] cookieClasses() {
        return new Class[]{GenericListCookie.class};
    }

    /**
     * The dialog type and title are set only once, when the chooser is created.
     */
    private static JFileChooser getFileChooser() {
        if (fileChooser == null) {
            fileChooser = new JFileChooser();
            fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
            fileChooser.setDialogTitle(NbBundle.getMessage(ExportListAction.class, "LBL_ExportListTitle"));
        }
        return fileChooser;
    }

    @Override
    protected void performAction(Node[] activatedNodes) {
        GenericListCookie cake =
                activatedNodes[0].getCookie(GenericListCookie.class);

        // The list's display name becomes the proposed file name.
        exportList(cake.getValues(), cake.getName());
    }

    public static void exportList(
            List values, String proposedName) {

        JFileChooser chooser = getFileChooser();

        // Colons become dots; for example, "set 1:2" is suggested as "set 1.2.txt".
        String fileName = proposedName.replaceAll(":", ".") + DEFAULT_EXT; // NOI18N
        // The suggested file is placed in the chooser's current directory, which is the last one
        // used.
        chooser.setSelectedFile(new File(chooser.getCurrentDirectory().getPath() + File.separator
                + fileName));

        // The main window is the dialog's parent; cancelling writes nothing.
        if (chooser.showSaveDialog(WindowManager.getDefault().getMainWindow()) == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();

            // An existing file is overwritten only after the user answers yes.
            if (f.exists()) {

                NotifyDescriptor.Confirmation dd =
                        new NotifyDescriptor.Confirmation(
                        NbBundle.getMessage(ExportListAction.class,
                        "MSG_ConfirmOverwrite", f.getPath()),
                        NbBundle.getMessage(ExportListAction.class,
                        "TITLE_Overwrite"),
                        NotifyDescriptor.YES_NO_OPTION);



                if (DialogDisplayer.getDefault().notify(dd) != DialogDescriptor.YES_OPTION) {
                    return;
                }
            }

            // FileWriter truncates the file and uses the platform default charset;
            // try-with-resources closes the writer on both success and failure.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(f))) {
                for (Object obj : values) {
                    writer.write(obj.toString());
                    writer.newLine();
                }
            } catch (IOException ex) {
                // An I/O failure is logged at WARNING level, and the method returns normally.
                LOG.log(Level.WARNING, "Cannot export list", ex); // NOI18N
            }
        }
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }

    /**
     * Returns the node's permanent list, or null when the node has no PermanentListCookie.
     */
    static DFList tryToGetPermanentList(Node node) {
        PermanentListCookie cake =
                node.getCookie(PermanentListCookie.class);
        return cake == null ? null : cake.getItem();
    }

    /**
     * Returns the node's temporary list, or null when the node has no TemporaryListCookie.
     */
    static TemporaryList tryToGetTemporaryList(Node node) {
        TemporaryListCookie cake =
                node.getCookie(TemporaryListCookie.class);
        return cake == null ? null : cake.getList();
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(ExportListAction.class, "NAME_ExportList");
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/ExportList.png"; // NOI18N
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected boolean enable(Node[] activatedNodes) {
        if (super.enable(activatedNodes)) {
            // Export is allowed only when the first node's schema permits data export; a node
            // without a SchemaProviderCookie disables the action.
            SchemaProviderCookie schemaCookie = activatedNodes[0].getCookie(SchemaProviderCookie.class);
            if (schemaCookie != null) {
                DFSchema schema = schemaCookie.getSchemaProvider(false).getState().getSchema();
                return AccessControls.canExportData(schema);
            }
        }
        return false;
    }
}
