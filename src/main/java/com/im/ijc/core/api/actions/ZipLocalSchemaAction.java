/*
 * Packs a local schema into a zip archive chosen by the user. performAction closes every view of
 * the selected schema and closes the schema. zipFolder then asks for a destination and, on
 * approval, writes a readme, the schema's .ijs file and the schema's content directory in a
 * background RequestProcessor task. writeFile makes entry names relative to the parent of the
 * folder holding the .ijs file, and addDirectory uses it recursively. The reopen callback runs
 * immediately when the save dialog is not approved; otherwise it runs after the streams are
 * closed.
 */
package com.im.ijc.core.api.actions;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteSource;
import com.google.common.io.Files;
import com.google.common.io.Resources;
import com.im.df.api.SchemaType;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.views.AbstractViewTopComponent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.windows.TopComponent;

public class ZipLocalSchemaAction extends AbstractToolbarCookieAction {

    /**
     * Copy buffer size in bytes for writeFile; each read moves at most 1024 bytes, so a 2500-byte
     * file takes at least three reads.
     */
    public static final int BUFFER_SIZE = 1024;
    public static final String IJS_FILE_SUFFIX = ".ijs";
    private static final String README_FILEPATH = "com/im/ijc/core/resources/actions/zip_local_schema_readme.txt";
    private static final String ZIPFILE_SUFFIX = ".zip";

    /**
     * Lets directories through so the chooser can navigate, and otherwise accepts only names
     * ending in ".zip". The match is case-sensitive, so "A.ZIP" is hidden.
     */
    public static final FileFilter ZIP_FILE_FILTER = new FileFilter() {
	@Override
	public boolean accept(File f) {
	    if (f.isDirectory()) {
		return true;
	    }
	    String s = f.getName();
	    return s.endsWith(ZIPFILE_SUFFIX);
	}

	@Override
	public String getDescription() {
	    return "*" + ZIPFILE_SUFFIX;
	}
    };

    @Override
    protected int mode() {
	return 8;
    }

    @Override
    protected Class<?>[] cookieClasses() {
	return new Class<?>[]{SchemaProviderCookie.class};
    }

    @Override
    protected void performAction(Node[] activatedNodes) {
	SchemaProviderCookie cake = findCookie(activatedNodes);
	if (cake == null) {
	    // should never happen: we shouldn't be here if the Schema is not selected
	    return;
	}
	// should never happen: should be enabled only for SchemaDataNodes with local schemas
	assert cake.getSchemaType() == SchemaType.LOCAL : "This action should be enabled in SchemaDataNode only for Local schema type.";
	{
	    // Close all views associated with this schema
	    List<AbstractViewTopComponent> tCs = AbstractViewTopComponent.getViewRegistry().getTCs(cake.getDataObject());
	    // Views and the schema are closed before its files are read and zipped.
	    for (TopComponent tc : tCs) {
		tc.close();
	    }
	}
	DisconnectSchemaAction.closeSchema(cake.getSchemaProvider(false));
	FileObject primaryFile = cake.getDataObject().getPrimaryFile();
	String localSchemaName = primaryFile.getName();
	FileObject dotConfigFolder = primaryFile.getParent();
	// re-open the schema once it is zipped
	zipFolder(FileUtil.toFile(dotConfigFolder), localSchemaName, () -> cake.getSchemaProvider(true));
    }
    /**
     * fileSource is the folder containing the .ijs file. schemaName is the primary file's name
     * without extension and is used both for the .ijs file and for the content directory of the
     * same name beside it.
     */
    private static void zipFolder(File fileSource, String schemaName, Runnable reopen) {
	JFileChooser fc = new JFileChooser();
	fc.setDialogTitle(NbBundle.getMessage(ZipLocalSchemaAction.class, "LBL_SaveSchemaToZip"));
	fc.addChoosableFileFilter(ZIP_FILE_FILTER);
	int answer = fc.showSaveDialog(null);
	// Cancelling or closing the chooser reopens the schema immediately, since no background task
	// will run to do it.
	if (answer != JFileChooser.APPROVE_OPTION) {
	    reopen.run();
	    return;
	}
	File zipFile = fc.getSelectedFile();
	String zipFileName = zipFile.getName();
	// Appends the suffix when it is missing: "backup" becomes "backup.zip", while "backup.zip" is
	// kept as is.
	if(!zipFileName.endsWith(ZIPFILE_SUFFIX)) {
	    zipFile = new File(zipFile.getPath() + ZIPFILE_SUFFIX);
	}
	// A separate final variable is needed because zipFile is reassigned above and so cannot be
	// captured by the lambda.
	final File zipFile2 = new File(zipFile.getPath());
	// Writing runs in the background and reopens the schema when done; I/O errors are logged and reported to the user.
	RequestProcessor.getDefault().post(()->{
	    FileOutputStream fos = null;
	    ZipOutputStream zout = null;

	    try {
		fos = new FileOutputStream(zipFile2);
		zout = new ZipOutputStream(fos);
		String projectPath = fileSource.getParent();
		// write the readme first
		File dst = new File(fileSource.getParent() + "/readme.txt");
		final URL url = Resources.getResource(README_FILEPATH);
		final ByteSource readme = Resources.asByteSource(url);
		readme.copyTo(Files.asByteSink(dst));
		writeFile(dst, zout, projectPath);
		// find the ijc file
		String ijsFilePath = fileSource.getPath() + "/" + schemaName + IJS_FILE_SUFFIX;
		File ijcFile = new File(ijsFilePath);
		// A missing .ijs file raises IllegalStateException, which the IOException handler does not
		// catch; the finally block still closes the streams and reopens the schema.
		Preconditions.checkState(ijcFile.exists(), "Bad project structure. ijc File should be available in %s", ijsFilePath);
		writeFile(ijcFile, zout, projectPath);
		// then the rest of the files and subdirectories recursively
		File localSchemaContentDir = new File(fileSource.getPath() + "/"+ schemaName);
		addDirectory(zout, localSchemaContentDir, projectPath);
	    } catch (IOException e) {
		Logger.getLogger(ZipLocalSchemaAction.class.getName()).log(Level.WARNING, "Some files could not be zipped correctly.", e);
		DialogDisplayer.getDefault().notifyLater(new NotifyDescriptor.Message(NbBundle.getMessage(ZipLocalSchemaAction.class,
			"MSG_ZipFailed", zipFile2.getPath(), e.getMessage()), NotifyDescriptor.ERROR_MESSAGE));
	    } finally {
		try {
		    if (zout != null) {
			// The zip stream is closed before the file stream it wraps, so the archive is finished
			// before the file is released.
			zout.close();
		    }
		    if (fos != null) {
			fos.close();
		    }
		} catch (IOException ex) {
		    Logger.getLogger(ZipLocalSchemaAction.class.getName()).log(Level.WARNING, "Could not close OutputStream.", ex);
		}
		// Runs whether zipping succeeded or failed.
		reopen.run();
	    }
	});
    }

    /**
     * Depth-first walk: subdirectories are descended into, and each regular file is written with
     * the same projectPath, so nested files keep their full relative path.
     */
    private static void addDirectory(ZipOutputStream out, File fileSource, String projectPath) throws IOException {
	// get a list of files from directory
	File[] files = fileSource.listFiles();
	for (File file : files) {
	    // if the file is directory, call the function recursively
	    if (file.isDirectory()) {
		addDirectory(out, file, projectPath);
	    } else {
		writeFile(file, out, projectPath);
	    }
	}
    }

    private static void writeFile(File file, ZipOutputStream out, String pathPrefixToRemove) throws IOException {
	    byte[] buffer = new byte[BUFFER_SIZE];
	    // The entry name is the file path with the prefix and its separator cut off and
	    // backslashes turned into '/'. With prefix "/p", the file "/p/cfg/s.ijs" becomes the entry
	    // "cfg/s.ijs".
	    try (FileInputStream fin = new FileInputStream(file)) {
		    // +1 to remove the '/' too
		    out.putNextEntry(new ZipEntry(file.getPath().substring(pathPrefixToRemove.length() + 1).replace("\\", "/")));
		    int length;
		    // read returns -1 at end of file, which ends the loop. Each chunk goes into the
		    // current entry, and closeEntry ends that entry before the next putNextEntry.
		    while ((length = fin.read(buffer)) > 0) {
			    out.write(buffer, 0, length);
		    }
		    out.closeEntry();
	    }
    }
    
    @Override
    public String getName() {
	return NbBundle.getMessage(ZipLocalSchemaAction.class, "NAME_ZipLocalSchema");
    }

    @Override
    public HelpCtx getHelpCtx() {
	return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected boolean asynchronous() {
        // performAction, including the save dialog, runs synchronously; only the archive writing
        // is moved to a background task.
        return false;
    }

    private static SchemaProviderCookie findCookie(Node[] nodes) {
	if (nodes.length != 1) {
	    return null;
	}
	return (SchemaProviderCookie) nodes[0].getCookie(SchemaProviderCookie.class);
    }
}
