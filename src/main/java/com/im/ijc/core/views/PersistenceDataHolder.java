/*
 * Keeps a DataObject together with data tree, view and data type ids so they can be serialized.
 * Instead of the object itself, it writes the object's primary file as a path relative to the
 * selected project's directory. Reading resolves that path against whichever project is selected
 * at that time, so both directions need a selected project and throw IOException without one.
 */
package com.im.ijc.core.views;

import com.im.ijc.core.api.util.ProjectUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.netbeans.api.project.Project;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;

public final class PersistenceDataHolder implements Serializable {
  
  private static final long serialVersionUID = 2L;
  
  private DataObject dobj;
  
  private String dataTreeId;
  
  private String viewId;
  
  private String dataType;
  
  public PersistenceDataHolder(DataObject dobj, String dataTreeId, String viewId, String dataType) {
    this.dobj = dobj;
    this.dataTreeId = dataTreeId;
    this.viewId = viewId;
    this.dataType = dataType;
  }
  
  public DataObject getDataObject() {
    return dobj;
  }
  
  public String getViewId() {
    return viewId;
  }
  
  public String getDataTreeId() {
    return dataTreeId;
  }

  public String getDataType() {
    return dataType;
  }  
  
  private void writeObject(ObjectOutputStream out) throws IOException {
    Project project = ProjectUtils.getDefault().getSelectedProject();
    if (project == null) {
      throw new IOException("No project selected to write persistent model");
    }
    // The three ids and the path are written in a fixed order that readObject must read back in
    // the same order.
    out.writeObject(dataTreeId);
    out.writeObject(viewId);
    out.writeObject(dataType);
    // Instead of serializing the dobj, let's just serialize its relative path
    out.writeObject(FileUtil.getRelativePath(project.getProjectDirectory(),
            dobj.getPrimaryFile()));
  }
  
  private void readObject(ObjectInputStream in)
          throws IOException, ClassNotFoundException {
    Project project = ProjectUtils.getDefault().getSelectedProject();
    if (project == null) {
      throw new IOException("No project selected to read persistent model");
    }
    
    dataTreeId = (String) in.readObject();
    viewId = (String) in.readObject();
    dataType = (String) in.readObject();
    FileObject fo = project.getProjectDirectory().
            getFileObject((String) in.readObject());
    // If the path no longer resolves in the project, dobj stays null and getDataObject returns
    // null.
    if (fo != null) {
      dobj = DataObject.find(fo);
    }
  }
  
}
