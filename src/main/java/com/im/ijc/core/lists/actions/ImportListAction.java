package com.im.ijc.core.lists.actions;

import com.google.common.collect.Lists;
import com.im.commons.ui.Dialogs;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.actions.AbstractToolbarCookieAction;
import com.im.ijc.core.api.cookie.DataTreeCookie;
import com.im.ijc.core.api.cookie.GenericListCookie;
import com.im.ijc.core.api.cookie.ListContainerCookie;
import com.im.ijc.core.api.cookie.VertexStateCookie;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;
import org.openide.windows.WindowManager;

/**
 * Imports a text file as a list, one value per line, for the entity of exactly one selected node.
 * Values are converted to the chosen field's type and saved through SaveAsListAction.
 */
public class ImportListAction extends AbstractToolbarCookieAction {
    private final static Logger LOG = Logger.getLogger(ImportListAction.class.getName());
    private final static String DEFAULT_FILTER_DESC = "*.txt";
    private final static String DEFAULT_FILTER_EXT = ".txt";
    /**
     * Shared by all instances and created lazily, so it keeps its last directory for the session.
     * It is only used from performAction, which runs synchronously.
     */
    private static JFileChooser fileChooser;
    
    public ImportListAction(){
    }

    @Override
    protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }
    
    @Override
    protected Class<?>[] cookieClasses() {
        return new Class[] {GenericListCookie.class, VertexStateCookie.class, DataTreeCookie.class};
    }
    
    @Override
    protected boolean enable(Node[] activatedNodes) {
        // findEntity returns null when the node carries none of the three cookies.
        DFEntity entity = findEntity(activatedNodes);
        
        // The action is enabled only if it is enabled for the base item
        String actionName = getClass().getSimpleName();
        return super.enable(activatedNodes) && DIFUtilities.isItemActionEnabled(entity, actionName);
    }
    
    @Override
    protected void performAction(final Node[] activatedNodes) {
        File file = getSelectedFile();
        
        // The user can approve a typed path that does not exist, so existence is checked as well
        // as null.
        if (file == null || !file.exists()) {
            // no file was selected or it doesn't exist
            return;
        }
        
        List<String> values;
        try {
            values = getListOfValues(file);
        } catch (IOException ex) {
            // A read failure is only logged. No dialog is shown and nothing is imported.
            LOG.log(Level.SEVERE, NbBundle.getMessage(ImportListAction.class, "MSG_CannotReadFile", file.getAbsolutePath()), ex);
            return;
        }
        
        DFEntity entity = findEntity(activatedNodes);
        
        // retrieve information about preselections
        ListContainerCookie lcCake = 
                (ListContainerCookie)activatedNodes[0].getCookie(ListContainerCookie.class);
        // Without a list container the defaults are the entity's id field and a permanent list.
        DFField preselectedField = lcCake == null ? entity.getIdField() : lcCake.getField();
        boolean preselectPermanent = lcCake == null ? true : lcCake.isPermanentListsContainer();
        
        SaveAsListPanel panel = createSaveAsListPanel(file.getName(), preselectedField, preselectPermanent);
        boolean save = displaySaveAsListDialog(panel);
        
        if (!save) {
            // User canceled the operation
            return;
        }
        
        // Values are converted only after the dialog is approved. A bad line is therefore reported
        // after the user has named the list.
        importList(values, panel.getNewListName(), panel.saveAsTempList(), entity, panel.getField());
    }
    
    /**
     * Returns file chooser for selecting file to import.
     * This method ensures, that same JFileChooser is used during the session.
     * @return 
     */
    private static JFileChooser getFileChooser() {
        if (fileChooser == null) {
            fileChooser = new JFileChooser();
            fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
            fileChooser.addChoosableFileFilter(new FileFilter() {

                @Override
                public boolean accept(File f) {
                    // Directories must be accepted, or the user could not navigate into them.
                    if (f.isDirectory()) {
                        return true;
                    }
                    // The match ignores case, so "IDS.TXT" is accepted like "ids.txt".
                    return f.getName().toLowerCase().endsWith(DEFAULT_FILTER_EXT);
                }

                @Override
                public String getDescription() {
                    return DEFAULT_FILTER_DESC;
                }
            });
            fileChooser.setApproveButtonText(NbBundle.getMessage(ImportListAction.class,  "LBL_ImportListButton"));
            fileChooser.setDialogTitle(NbBundle.getMessage(ImportListAction.class, "LBL_ImportListTitle"));
        }
        return fileChooser;
    }
    
    /**
     * For given activated nodes find entity 
     * for which list is being created.
     * 
     * @param activatedNodes
     * @return 
     */
    protected static DFEntity findEntity(Node[] activatedNodes) {
        // More or fewer than one node gives null. Cookies are checked in order: vertex state, then
        // generic list, then data tree.
        if (activatedNodes.length == 1) {
            Node node = activatedNodes[0];
            VertexStateCookie vsCake = node.getCookie(VertexStateCookie.class);
            if (vsCake != null) {
                return vsCake.getVertexState().getVertex().getEntity();
            } else {
                GenericListCookie glCake = node.getCookie(GenericListCookie.class);
                if (glCake != null) {
                    return glCake.getEntity();
                } else {
                    DataTreeCookie dtCake = node.getCookie(DataTreeCookie.class);
                    if (dtCake != null) {
                        return dtCake.getItem().getRootVertex().getEntity();
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Opens {@link JFileChooser} for selecting <code>File</code> to import
     * and returns it. This method ensures, that same <code>JFileChooser</code>
     * is used during the session.
     * 
     * @return 
     */
    private static File getSelectedFile() {
        JFileChooser chooser = getFileChooser();
        if (chooser.showOpenDialog(WindowManager.getDefault().getMainWindow()) 
            == JFileChooser.APPROVE_OPTION) {

            return chooser.getSelectedFile();
        }
        return null;
    }
    
    /**
     * Reads given <code>File</code> and returns list of <code>String</code>s,
     * where one <code>String</code> represents one line in given file.
     * @param file
     * @return
     * @throws IOException 
     */
    private static List<String> getListOfValues(File file) throws IOException {
        List<String> list = Lists.newArrayList();
        // FileReader uses the platform default charset. The reader is closed even when reading
        // fails.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            // Every line is kept, blank ones too, with its line terminator removed.
            while ((line = reader.readLine()) != null) {
                list.add(line);
            }
        }
        return list;
    }
    
    /**
     * Creates {@link SaveAsListPanel} for import with given preselections.
     * @param fileName
     * @param preferredField
     * @param preferPermanent
     * @return 
     */
    private static SaveAsListPanel createSaveAsListPanel(String fileName, DFField preferredField, boolean preferPermanent) {
        SaveAsListPanel panel = SaveAsListPanel.createForImport(preferredField);
        // Only the last extension is dropped: "ids.final.txt" becomes "ids.final", "ids" stays
        // "ids", and ".txt" becomes "".
        int extIndex = fileName.lastIndexOf('.');
        panel.setNewListName(extIndex < 0 ? fileName : fileName.substring(0, extIndex));
        panel.setPreferredListType(preferPermanent);
        return panel;
    }
    
    /**
     * Displays given <code>SaveAsListPanel</code> in <code>DialogDisplayer</code>.
     * 
     * @param panel
     * @return 
     */
    private static boolean displaySaveAsListDialog(SaveAsListPanel panel) {
        JButton approveButton = new JButton(NbBundle.getMessage(ImportListAction.class, "LBL_Ok"));
        // The result is compared with approveButton by identity. Cancel or closing the window
        // returns another object, which means false.
        DialogDescriptor dd = new DialogDescriptor(panel, 
                                    NbBundle.getMessage(ImportListAction.class, "TITLE_ImportList"),
                                    true,
                                    new Object[] { approveButton, DialogDescriptor.CANCEL_OPTION }, 
                                    approveButton, 
                                    DialogDescriptor.DEFAULT_ALIGN, 
                                    null, 
                                    null, 
                                    false);
        dd.setModal(true);
        return DialogDisplayer.getDefault().notify(dd) == approveButton;
    }
    
    /**
     * Converts strings from given <code>list</code> to the objects of type
     * of field and delegates saving computed list back to SaveAsListAction.
     * 
     * @param list list of strings to import
     * @param listName given list name
     * @param isTemp whether given list is temp list or not
     * @param entity entity for which list should be created
     * @param field field to be used for list
     */
    private static void importList(List<String> list, String listName, boolean isTemp, DFEntity entity, DFField field) {
        // convert the list
        DFDataConvertor convertor = field.getConvertor();
        List<Object> convertedList = Lists.newArrayList();
        for (String s : list) {
            Object o;
            try {
                // Only IllegalArgumentException is caught here. Any other exception from the
                // convertor propagates.
                o = convertor.convert(s, null);
            } catch (IllegalArgumentException e) {
                String message = NbBundle.getMessage(ImportListAction.class, "MSG_CannotConvertValue", e.getLocalizedMessage());
                Dialogs.showError(message);
                LOG.log(Level.INFO, message, e);
                return;
            }
            
            // Values the convertor returns as null are dropped rather than stored.
            if (o != null) {
                convertedList.add(o);
            }
        }
        
        // save converted list back
        SaveAsListAction.saveList(listName, isTemp, convertedList, entity, field);
    }
    
    @Override
    protected boolean asynchronous() {
        // Runs on the calling thread, because performAction opens the file chooser and modal
        // dialogs.
        return false;
    }
    
    @Override
    public String getName () {
        return NbBundle.getMessage(ImportListAction.class, "NAME_ImportList");
    }
    
    @Override
    protected String iconResource () {
        return "com/im/ijc/core/resources/actions/ImportList.png"; //NOI18N
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

}
