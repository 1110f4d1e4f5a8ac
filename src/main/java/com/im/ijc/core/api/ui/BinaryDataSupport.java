/*
 * Lets the user pick binary content, mostly images, either from a local file or from a URL, and
 * reads that content back as a byte array. createFileChooser builds the image-aware FileChooser,
 * and FileURLChooser places it in a modal dialog next to a URL entry panel. ImagePreview listens
 * to the chooser and draws a thumbnail of the selected file. getReferencedContent sends http,
 * https and ftp references through fetchURLResource and all other references through
 * FileChooser.getData. Read failures never throw to the caller: they are turned into localized
 * status-bar messages and a null or empty result. The static currentDir is shared by every
 * chooser, so a new chooser opens in the last directory a preview saw.
 */
package com.im.ijc.core.api.ui;

import com.im.df.api.support.WellKnownMimeTypeXAttributes;
import com.im.df.api.util.ReferencedContentProvider;
import com.im.ijc.core.api.util.IJCCoreUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.UIManager;

import org.openide.awt.StatusDisplayer;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.NbBundle;

public class BinaryDataSupport implements ReferencedContentProvider {
    /**
     * Action command put on the ImagePreview delete button, so a listener shared with other
     * buttons can tell a delete request apart from the rest.
     */
    public static String DELETE_VALUE_ACTION = "BinaryDataSupport.deleteValueAction"; // NOI18N

    public static FileURLChooser createFileURLChooser(javax.swing.filechooser.FileFilter fileFilter) {
        return new FileURLChooser(fileFilter);
    }

    /**
     * Display a customized file chooser
     *
     * @param fileFilter the file filter to be shown
     * @return a customized chooser
     */
    public static FileChooser createFileChooser(javax.swing.filechooser.FileFilter fileFilter) {
        return createFileChooser(fileFilter, null);
    }

    /**
     * Builds a chooser that selects files only and offers just the given filter; accessory may be
     * null, and then no side panel is shown.
     */
    public static FileChooser createFileChooser(javax.swing.filechooser.FileFilter fileFilter, JComponent accessory) {
        FileChooser fileChooser = new FileChooser();
        // currentDir stays null until some ImagePreview has seen a directory change, so the first
        // chooser opens in the look and feel's default directory.
        if (currentDir != null) {
            fileChooser.setCurrentDirectory(currentDir);
        }
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setFileFilter(fileFilter);
        // With the accept-all filter turned off, the user cannot switch to a view that lists files
        // the filter rejects.
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setAccessory(accessory);
        // Client properties that make the GTK file chooser show file and directory icons.
        if ("GTK".equals(javax.swing.UIManager.getLookAndFeel().getID())) { // NOI18N
            fileChooser.putClientProperty("GTKFileChooser.showDirectoryIcons", Boolean.TRUE); // NOI18N

            fileChooser.putClientProperty("GTKFileChooser.showFileIcons", Boolean.TRUE); // NOI18N

        }
        fileChooser.setApproveButtonText(org.openide.util.NbBundle.getMessage(BinaryDataSupport.class, "OpenFile.aproveButtonText")); // NOI18N

        fileChooser.setDialogTitle(org.openide.util.NbBundle.getMessage(BinaryDataSupport.class, "OpenFile.dialogTitle")); // NOI18N

        fileChooser.setAcceptAllFileFilterUsed(false);
        return fileChooser;

    }

    /**
     * Modal picker that combines the URL entry panel it inherits with an embedded FileChooser, and
     * records which button closed it in returnValue.
     */
    public static class FileURLChooser extends URLChooserPanel {
        /**
         * Not null only while showOpenDialog's dialog is open; closeDialog sets it back to null.
         */
        JDialog dialog = null;
        /**
         * Holds one of the JFileChooser option constants, and is read by showOpenDialog once the
         * modal dialog returns.
         */
        int returnValue = JFileChooser.ERROR_OPTION;
        FileChooser fileChooser;

        /*
      Create a chooser with a file filter
         */
        public FileURLChooser(javax.swing.filechooser.FileFilter fileFilter) {
            super();
            fileChooser = createFileChooser(fileFilter, null /*accessory*/);
            selectFileChooser(isFileChooser());
            // Approve and Cancel from the embedded file chooser close the dialog through the same
            // handler as the panel's own buttons.
            fileChooser.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    handleApproveCancelActions(e);
                }
            });
            // Covers the URL panel's accept and cancel buttons, which fire the action commands
            // that the handler below tests for.
            addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    handleApproveCancelActions(e);
                }
            });
        }

        /**
         * Maps the action command to a return value. Cancel and file approve always close the
         * dialog; a URL approve closes it only when handlePreview returns true, and otherwise
         * leaves it open with APPROVE_OPTION already set. Any other command changes nothing.
         */
        private void handleApproveCancelActions(ActionEvent e) {
            boolean close = false;
            if (JFileChooser.CANCEL_SELECTION.equals(e.getActionCommand())) {
                returnValue = JFileChooser.CANCEL_OPTION;
                close = true;
            } else if (JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand())) {
                returnValue = JFileChooser.APPROVE_OPTION;
                close = true;
            } else if ("URLChooserPanel.ApproveSelection".equals(e.getActionCommand())) { // NOI18N
                returnValue = JFileChooser.APPROVE_OPTION;
                close = handlePreview();
            }

            // Dialog is null when the panel is used outside showOpenDialog; then only returnValue
            // is updated.
            if (close && dialog != null) {
                closeDialog();
            }

        }

        /**
         * Returns the current file chooser
         *
         * @return the current file chooser
         */
        public FileChooser getFileChooser() {
            return fileChooser;
        }

        /**
         * The file chooser is added only in file mode and removed in URL mode, so the content
         * panel shows just one way of choosing at a time.
         */
        @Override
        protected void fileButtonActionPerformed(ActionEvent evt) {
            super.fileButtonActionPerformed(evt);
            getContentPanel().add(fileChooser);
        }

        @Override
        protected void urlButtonActionPerformed(ActionEvent evt) {
            super.urlButtonActionPerformed(evt);
            getContentPanel().remove(fileChooser);
        }

        /**
         * Get the nearest Frame or Dialog ancestor of a component, or the shared root frame if there is none.
         */
        private static Window getWindowForComponent(Component parentComponent) {
            // Climbs the parent chain; for example, a text field inside a JDialog returns that
            // JDialog, and a component with no Frame or Dialog above it returns the shared
            // option-pane frame.
            if (parentComponent == null) {
                return JOptionPane.getRootFrame();
            }

            if (parentComponent instanceof Frame || parentComponent instanceof Dialog) {
                return (Window) parentComponent;
            }
            return getWindowForComponent(parentComponent.getParent());
        }

        /**
         * Pops up a modal "Open File" dialog and returns the chosen option.
         */
        public int showOpenDialog(Component parentComponent) {
            String title = fileChooser.getUI().getDialogTitle(fileChooser);
            getAccessibleContext().setAccessibleDescription(title);

            Window window = getWindowForComponent(parentComponent);
            // The helper returns only a Frame or a Dialog, so whatever is not a Frame here is a
            // Dialog.
            if (window instanceof Frame) {
                dialog = new JDialog((Frame) window, title, true);
            } else {
                dialog = new JDialog((Dialog) window, title, true);
            }

            dialog.setComponentOrientation(this.getComponentOrientation());

            Container contentPane = dialog.getContentPane();
            contentPane.setLayout(new BorderLayout());
            contentPane.add(this, BorderLayout.CENTER);

            if (JDialog.isDefaultLookAndFeelDecorated()) {
                boolean supportsWindowDecorations
                        = UIManager.getLookAndFeel().getSupportsWindowDecorations();
                if (supportsWindowDecorations) {
                    dialog.getRootPane().setWindowDecorationStyle(JRootPane.FILE_CHOOSER_DIALOG);
                }
            }
            dialog.pack();
            dialog.setLocationRelativeTo(parentComponent);

            // Closing the window from its title bar counts as cancel, not as an error.
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    returnValue = JFileChooser.CANCEL_OPTION;
                }
            });

            // Reset before showing, so a value left over from an earlier opening is not returned.
            returnValue = JFileChooser.ERROR_OPTION;

            // For a modal dialog, setVisible blocks until the dialog is hidden or disposed, so the
            // lines below run only after the user is done.
            dialog.setVisible(true);
            // closeDialog does nothing once dialog is null, so this call is harmless when a button
            // handler has already closed the dialog.
            closeDialog();

            return returnValue;
        }

        /**
         * Set the accesory Component of the FileChooser
         *
         * @param imagePreview the accesory
         */
        public void setAccessory(ImagePreview imagePreview) {
            fileChooser.setAccessory(imagePreview);
        }

        /**
         * Tells property listeners that the dialog is going away, then releases it; because the
         * field is set to null, a second call does nothing.
         */
        private void closeDialog() {
            if (dialog != null) {
                firePropertyChange("JFileChooserDialogIsClosingProperty", dialog, null); // NOI18N
                dialog.removeAll();
                dialog.dispose();
                dialog = null;
            }
        }

        /**
         * Registers the listener on the preview's delete button and on the panel's own delete
         * button. The preview gets the listener only when setAccessory has already installed an
         * ImagePreview, so call setAccessory first.
         */
        public void addDeleteButtonActionListener(ActionListener actionListener) {
            fileChooser.addDeleteButtonActionListener(actionListener);
            deleteValueButton.addActionListener(actionListener);
        }

        /*
      Attach a Listener to the accept and cancel buttons
         */
        protected void addActionListener(ActionListener actionListener) {
            // acceptButton and cancelButton belong to the inherited panel; every listener added
            // here fires for both buttons.
            acceptButton.addActionListener(actionListener);
            cancelButton.addActionListener(actionListener);
        }

        /**
         * Get the selected URL as a URI string; empty if nothing is selected or the URL is invalid.
         *
         * @return selected URI
         */
        public String getSelectedURLString() {
            return getFileURLString(getSelectedURL());
        }

        /**
         * An empty string gives an empty result without any warning. A string that is not a valid
         * URL, or that cannot become a URI, gives a status-bar warning and an empty result.
         */
        protected static String getFileURLString(String urlStr) {
            if (urlStr.length() > 0) {
                try {
                    URL url = new URL(urlStr);
                    // Going through URI also rejects URLs that java.net.URL accepts but URI syntax
                    // does not, such as a path that contains a space.
                    return url.toURI().toString();
                } catch (Exception ex) {
                    displayWarning("MSG_ProblemReadingURL", urlStr, ex.getMessage(), null); // NOI18N

                    return "";
                }
            }

            return "";
        }

        /**
         * Get data blob from URL.
         *
         * @param url - file, HTTP or FTP URL
         * @return BLOB
         */
        public static byte[] getURLData(String url) {
            // Empty input gives null without any network access; otherwise the whole resource is
            // downloaded into memory.
            if (url.length() > 0) {
                ByteArrayOutputStream baos = fetchURLResource(url);
                // A download that read no bytes, because of a failure or an empty body, gives null
                // instead of an empty array.
                return (baos.size() > 0 ? baos.toByteArray() : null);
            }
            return null;
        }

        public File getSelectedFile() {
            return getFileChooser().getSelectedFile();
        }

    }

    /**
     * File chooser that treats Approve on a directory as "open this directory" instead of
     * returning it.
     */
    public static class FileChooser extends JFileChooser {
        /**
         * Overrides JFileChooser.setSelectedFile method.
         *
         * @param file File
         */
        @Override
        public void setSelectedFile(File file) {
            super.setSelectedFile(file);
        }

        /**
         * Overrides JFileChooser.approveSelection method. Approves when nothing or a file is selected; when a directory is
         * selected, it becomes the current directory instead.
         */
        @Override
        public void approveSelection() {
            // No selection approves as usual, and so does an existing file. A directory becomes
            // the current directory. A path that is neither, such as a name typed for a file that
            // does not exist, leaves the dialog open with nothing changed.
            File dir = getSelectedFile();

            if (dir == null) {
                super.approveSelection();
            } else if (dir.isFile()) {
                super.approveSelection();
            } else if (dir.isDirectory()) {
                setCurrentDirectory(dir);
            }
        }

        /**
         * Get data blob from a file path.
         *
         * @param url - file path
         * @return BLOB
         */
        public static byte[] getData(String url) {
            // Treats the argument as a local file path and reads the whole file through the
            // NetBeans filesystem API; empty input, an unknown file and a read error all give
            // null.
            if (url.length() > 0) {
                // toFileObject returns null when no file exists at the path; the warning then has
                // no detail text.
                FileObject fo = FileUtil.toFileObject(new File(url));
                if (fo == null) {
                    displayWarning("MSG_ProblemReadingURL", url, null, null); // NOI18N
                    return null;
                }
                try {
                    return fo.asBytes();
                } catch (IOException ex) {
                    displayWarning("MSG_ProblemReadingURL", url, ex.getMessage(), null); // NOI18N

                    return null;
                }
            }
            return null;
        }

        /**
         * Only an ImagePreview accessory has a delete button; with any other accessory, or none,
         * the listener is dropped.
         */
        private void addDeleteButtonActionListener(ActionListener actionListener) {
            JComponent accessory = getAccessory();
            if (accessory instanceof ImagePreview) {
                ((ImagePreview) accessory).addDeleteButtonActionListener(actionListener);
            }
        }

    }

    /**
     * Opens the resource, directly or through the given proxy, and for HTTP stores the response
     * code in status before the stream is requested.
     */
    private static InputStream getURLInputStream(String urif, HttpStatus status, Proxy proxy) throws MalformedURLException, IOException {
        // The reference first passes through IJCCoreUtils.checkProjectProtocol, and the URL is
        // built from what it returns.
        urif = IJCCoreUtils.checkProjectProtocol(urif);
        URLConnection uc = ((proxy == null) ? new URL(urif).openConnection() : new URL(urif).openConnection(proxy));
        uc.setRequestProperty("User-agent", "IJC/3.0");

        uc.connect();

        // For HTTP, getInputStream throws on error codes such as 404, so reading the code first is
        // what lets displayWarning report the HTTP reason later.
        if (uc instanceof HttpURLConnection httpURLConnection) {
            status.code = httpURLConnection.getResponseCode();
        }

        return uc.getInputStream();
    }

    /**
     * Reads the whole resource into memory and returns the buffer; it returns null only for a null
     * reference. Each failure shows exactly one status-bar warning and returns the bytes read so
     * far.
     */
    public static ByteArrayOutputStream fetchURLResource(String urif) {
        if (urif == null) {
            return null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Counts bytes read, so the finally block can detect a resource that gave nothing.
        long res = 0;
        boolean informed = false;
        String message = null;
        HttpStatus status = new HttpStatus();
        try (InputStream is = getURLInputStream(urif, status, null /*proxy*/)) {
            // Reads in 2000-byte chunks until read returns -1; a 4500-byte body takes three reads
            // of 2000, 2000 and 500 bytes.
            byte b[] = new byte[2000];
            int length = 0;
            // Read the complete resource into local buffer
            while ((length = is.read(b)) >= 0) {
                // A read may return 0 without the stream ending, so zero-length reads are skipped
                // and the loop goes on.
                if (length > 0) {
                    baos.write(b, 0, length);
                    res += length;
                }
            }
        } catch (MalformedURLException e) {
            message = e.getMessage();
            informed = true;
            displayWarning("MSG_MalformedURL", urif, message, status);
        } catch (UnknownHostException e) {
            message = e.getMessage();
            informed = true;
            displayWarning("MSG_UnknownHostURL", urif, message, status);
        } catch (IOException e) {
            // Some I/O exceptions carry only the URL as their message; in that case the message is
            // left null, and the warning shows the URL once instead of twice.
            if (urif != null && !urif.equalsIgnoreCase(e.getMessage())) {
                message = e.getMessage();
            }
            informed = true;
            displayWarning("MSG_ProblemReadingURL", urif, message, status);
        } catch (Exception e) {
            message = e.getMessage();
            informed = true;
            displayWarning("MSG_ProblemReadingURL", urif, message, status);
        } finally {
            // Covers a read that ended without an exception but with no bytes, such as an empty
            // HTTP body; the informed flag stops a second warning after a catch block has already
            // shown one.
            if (res <= 0) {
                if (!informed) {
                    displayWarning("MSG_ProblemReadingURL", urif, message, status);
                }
            }
        }
        return baos;
    }

    /**
     * Shows a localized message on the NetBeans status bar. When status holds an HTTP code with a
     * known text, that text replaces the message.
     */
    static void displayWarning(String bundle, String url, String message, HttpStatus status) {
        if (status != null) {
            status = handleHttpStatusCode(status, url);
            if (status.handled) {
                message = status.message;
            }
        }
        // The bundle text gets a single argument: the URL when there is no message, or else the
        // message in parentheses with a leading space, for example " (Connection refused)".
        String s = org.openide.util.NbBundle.getMessage(BinaryDataSupport.class, bundle, (message == null ? url : " (" + message + ")")); // NOI18N

        StatusDisplayer.getDefault().setStatusText(s);
    }

    /**
     * Gives localized texts for 401, 403, 404, 500 and 503 and marks them handled; it changes the
     * object passed in and returns that same object.
     */
    private static HttpStatus handleHttpStatusCode(HttpStatus status, String url) {
        switch (status.code) {
            case 401:
                status.message = org.openide.util.NbBundle.getMessage(BinaryDataSupport.class, "MSG_HTTP_UNAUTHORIZED", url); // NOI18N

                status.handled = true;
                break;

            case 403:
                status.message = org.openide.util.NbBundle.getMessage(BinaryDataSupport.class, "MSG_HTTP_FORBIDDEN", url); // NOI18N

                status.handled = true;
                break;

            case 404:
                status.message = org.openide.util.NbBundle.getMessage(BinaryDataSupport.class, "MSG_HTTP_NOT_FOUND", url); // NOI18N

                status.handled = true;
                break;

            case 500:
                status.message = org.openide.util.NbBundle.getMessage(BinaryDataSupport.class, "MSG_HTTP_INTERNAL_ERROR", url); // NOI18N

                status.handled = true;
                break;

            case 503:
                status.message = org.openide.util.NbBundle.getMessage(BinaryDataSupport.class, "MSG_HTTP_UNAVAILABLE", url); // NOI18N

                status.handled = true;
                break;
            // Other codes, including the 0 left by non-HTTP connections, stay unhandled, so the
            // caller keeps its own message.
            default:
        }

        return status;
    }

    /**
     * Mutable holder that getURLInputStream fills in and displayWarning reads, so the response
     * code survives an exception thrown during the read.
     */
    static class HttpStatus {
        /**
         * Stays 0 when the connection is not HTTP or fails before a response arrives.
         */
        int code;
        String message;
        boolean handled = false;

        HttpStatus() {
        }
    }

    /**
     * File filter accepting directories and files with the extensions of the well-known image types
     * (JPEG, PNG, GIF, TIFF, BMP).
     */
    public static class FileFilter extends javax.swing.filechooser.FileFilter {
        /**
         * Get the extension of a file.
         *
         * @param file - file for that the extension is returned
         */
        public static String getExtension(File file) {
            String ext = null;
            String s = file.getName();
            int i = s.lastIndexOf('.');

            // A dot at index 0 or at the end gives no extension: "a.b.PNG" gives "png", while
            // ".hidden" and "name." give null.
            if (i > 0 && i < s.length() - 1) {
                ext = s.substring(i + 1).toLowerCase();
            }
            return ext;
        }

        /**
         * Accept all directories and all files with an extension of a well-known image type.
         */
        @Override
        public boolean accept(File file) {
            // Directories must pass the filter, or the user could not browse into folders.
            if (file.isDirectory()) {
                return true;
            }

            String extension = getExtension(file);
            // Compares the lowercased extension with the extension lists of the five image MIME
            // types.
            return (WellKnownMimeTypeXAttributes.IMAGE_JPEG.extensions().contains(extension)
                    || WellKnownMimeTypeXAttributes.IMAGE_PNG.extensions().contains(extension)
                    || WellKnownMimeTypeXAttributes.IMAGE_GIF.extensions().contains(extension)
                    || WellKnownMimeTypeXAttributes.IMAGE_TIFF.extensions().contains(extension)
                    || WellKnownMimeTypeXAttributes.IMAGE_BMP.extensions().contains(extension));
        }

        /**
         * Returns the description of the Image File Filter.
         */
        @Override
        public String getDescription() {
            return (WellKnownMimeTypeXAttributes.getDisplayName("image")); // NOI18N

        }
    }

    public static ImagePreview createImagePreview(JFileChooser fc, boolean showDelete) {
        return new ImagePreview(fc, showDelete);
    }

    /**
     * Creates an image preview pane for image files.
     */
    public static class ImagePreview extends javax.swing.JPanel implements PropertyChangeListener {
        /**
         * The preview area size; images wider than its width are scaled down to fit.
         */
        Dimension dimension;
        javax.swing.ImageIcon preview = null;
        File file = null;
        private JLabel iconLabel;
        private JButton deleteButton;

        /**
         * Creates a new instance of ImagePreview
         *
         * @param fc - file chooser that presents this ImagePreview
         */
        public ImagePreview(JFileChooser fc, boolean showDelete) {
            this(fc, showDelete, null /*dim*/);
        }

        public ImagePreview(JFileChooser fc, boolean showDelete, Dimension dim) {
            super();

            setLayout(new GridBagLayout());
            // On macOS the outer border also has a 5-pixel right inset; on other systems it has
            // none.
            if (System.getProperty("os.name").toLowerCase().contains("mac")) {
                setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
            } else {
                setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));
            }

            JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
            mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));

            // With no size given the preview is 150 pixels wide and 200 high.
            dimension = (dim == null ? new Dimension(150, 200) : dim);

            mainPanel.setPreferredSize(dimension);

            iconLabel = new javax.swing.JLabel();

            iconLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
            iconLabel.setVerticalAlignment(javax.swing.SwingConstants.CENTER);
            iconLabel.setOpaque(true);
            JPanel ip = new JPanel(new BorderLayout(3, 3));
            ip.setBorder(BorderFactory.createEtchedBorder());

            JPanel bp = new JPanel();
            BoxLayout bl = new BoxLayout(bp, BoxLayout.Y_AXIS);
            bp.setLayout(bl);

            if (showDelete) {
                deleteButton = new JButton(NbBundle.getMessage(BinaryDataSupport.class, "LBL_DeleteButton")); // NOI18N
                // Listeners registered through addDeleteButtonActionListener test this command to
                // recognise a delete request.
                deleteButton.setActionCommand(DELETE_VALUE_ACTION);
                deleteButton.setAlignmentX(JButton.RIGHT_ALIGNMENT);
                bp.add(deleteButton);
            }

            ip.add(iconLabel);

            mainPanel.add(new javax.swing.JLabel(NbBundle.getMessage(BinaryDataSupport.class, "LBL_Preview")), BorderLayout.NORTH); // NOI18N

            mainPanel.add(ip, BorderLayout.CENTER);
            mainPanel.add(bp, BorderLayout.SOUTH);

            add(mainPanel, new GridBagConstraints());

            // From here on, the chooser's directory and selection changes drive this preview.
            fc.addPropertyChangeListener(this);
        }

        /**
         * Loads an image from the selected file.
         */
        public void loadImage() {
            // Sets preview from the current file and leaves the label untouched; propertyChange
            // applies the result to iconLabel.
            if (file == null) {
                preview = null;
                return;
            }

            ImageIcon tmpIcon = new ImageIcon(file.getPath());

            if (tmpIcon != null) {
                // Scales to the preview width and passes -1 as height to keep the aspect ratio:
                // with the default width, a 600x400 image becomes 150x100. Narrower images are
                // used as they are.
                if (tmpIcon.getIconWidth() > dimension.width) {
                    preview = new ImageIcon(tmpIcon.getImage().getScaledInstance(dimension.width, -1, Image.SCALE_DEFAULT));
                } else { // no need to miniaturize
                    preview = tmpIcon;
                }
            }
        }

        /**
         * Listens to directory and selected file changes of the chooser
         *
         * @param e the event to be processed
         */
        @Override
        public void propertyChange(PropertyChangeEvent e) {
            // Clears the preview on every directory or selection change, and decodes the image
            // only while the panel is visible.
            boolean update = false;
            String prop = e.getPropertyName();

            // If the directory changed, don't show an image.
            if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop)) {
                file = null;
                update = true;
                // Records the directory in the shared currentDir, so the next chooser that
                // createFileChooser builds starts here.
                BinaryDataSupport.currentDir = (File) e.getNewValue();
                // If a file became selected, set the file field.
            } else if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop)) {
                file = (File) e.getNewValue();
                update = true;
            }

            // Update the preview accordingly.
            if (update) {
                preview = null;
                // While the panel is hidden, no image is decoded and the label keeps its previous
                // icon.
                if (isShowing()) {
                    loadImage();
                    iconLabel.setIcon(preview);
                    repaint();
                }
            }
        }

        public void addDeleteButtonActionListener(ActionListener actionListener) {
            if (deleteButton != null) {
                deleteButton.addActionListener(actionListener);
            }
        }
    }

    @Override
    public Object getReferencedContent(String ref) {
        if (ref.toLowerCase().startsWith("http:") || ref.toLowerCase().startsWith("https:") || ref.toLowerCase().startsWith("ftp:")) {
            // handle as http,ftp or file URL
            return FileURLChooser.getURLData(ref);
        } else {
            // handle as direct file reference
            return FileChooser.getData(ref);
        }
    }

    @Override
    public void setContentProvider(ReferencedContentProvider contentProvider) {
    }

    /**
     * Shared by every chooser and preview in the process; ImagePreview writes it and
     * createFileChooser reads it.
     */
    private static File currentDir = null;

}
