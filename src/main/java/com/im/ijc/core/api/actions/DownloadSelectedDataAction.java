/*
 * Saves the binary content behind the selected cell of a browse widget to a file. performAction
 * asks the Downloadable widget for the bytes and shows a save dialog starting in the working
 * directory. It then writes the bytes to the chosen path with a suffix built from
 * MimeTypes.getContentType. enable needs rows, a selection the base class accepts, and a
 * Downloadable widget whose selection is downloadable.
 */
package com.im.ijc.core.api.actions;

import com.im.ijc.core.api.renderers.MimeTypes;
import com.im.ijc.core.api.views.IJCWidget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;

import org.openide.nodes.Node;
import org.openide.util.NbBundle;

public class DownloadSelectedDataAction
        extends AbstractBrowseFieldSelectionAwareAction
{

    private static final Logger LOG = Logger.getLogger(DownloadSelectedDataAction.class.getName());

    @Override
    public String getName()
    {
        return NbBundle.getMessage(DownloadSelectedDataAction.class, "NAME_DownloadDocumentCellAction");
    }

    @Override
    protected void performAction(Node[] activatedNodes)
    {
        IJCWidget.Downloadable downloadable =
                (IJCWidget.Downloadable) findWidget(activatedNodes);
        byte[] inBytes = downloadable.getDataFile();
        // Null bytes mean there is nothing to save, so no dialog is shown.
        if (inBytes != null)
        {
            JFileChooser chooser = new JFileChooser();
            chooser.setCurrentDirectory(new File("."));
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            int option = chooser.showSaveDialog(null);
            if (option == JFileChooser.APPROVE_OPTION)
            {
                // try-with-resources closes the stream even when the write fails. An I/O error is
                // only logged, so the user sees no message.
                try (FileOutputStream fos = new FileOutputStream(new File(chooser.
                        getSelectedFile() + "." + MimeTypes.getContentType(inBytes))))
                {
                    fos.write(inBytes);
                    fos.flush();
                }
                catch (IOException ex)
                {
                    LOG.log(Level.SEVERE, ex.getMessage(), ex);
                }

            }
        }
    }

    @Override
    protected boolean enableWhenNoRows()
    {
        return false;
    }

    @Override
    protected boolean enableAccordingToCurrentSelection(IJCWidget widget)
    {
        if (super.enableAccordingToCurrentSelection(widget) &&
                widget instanceof IJCWidget.Downloadable)
        {
            return ((IJCWidget.Downloadable) widget).isSelectionDownloadable();
        }
        return false;
    }
}
