/*
 * Provides open and close actions for a schema connection data object. Opening fetches the schema
 * provider on a background thread, forcing initialization. If a schema is loaded, it is opened in
 * the schema editor registry on the Swing thread. Closing shuts every editor window registered for
 * the data object.
 */
package com.im.ijc.core.ds;

import com.im.df.api.DFSchemaProvider;
import com.im.df.api.ddl.DFSchema;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.ui.SchemaEditorTopComponent;

import java.util.List;

import javax.swing.SwingUtilities;

import org.openide.cookies.CloseCookie;
import org.openide.cookies.OpenCookie;
import org.openide.loaders.DataObject;
import org.openide.util.RequestProcessor;

class SchemaEditor implements OpenCookie,CloseCookie {

  private final DataObject schemaDataObject;

  private SchemaEditor(DataObject schemaDataObject) {
    this.schemaDataObject = schemaDataObject;
  }

  public void open() {
    // Forced provider initialization may block, so it runs on the request processor instead of the
    // caller's thread.
    RequestProcessor.getDefault().post(new Runnable() {
      public void run() {
        final SchemaProviderCookie cookie = schemaDataObject.getCookie(SchemaProviderCookie.class);
        final DFSchemaProvider schemaProvider = cookie.getSchemaProvider(true);
        if (schemaProvider != null) {
          final DFSchema schema = schemaProvider.getState().getSchema();
          if (schema != null) {
            // The editor is a Swing component, so opening it is handed to the event dispatch
            // thread.
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                SchemaEditorTopComponent.getSchemaRegistry().open(schema);
              }
            });
          }
        }
      }
    });
  }

  static SchemaEditor create(DataObject dobj) {
    return new SchemaEditor(dobj);
  }
  
  public boolean close() {
    List<SchemaEditorTopComponent> tCs = SchemaEditorTopComponent.getSchemaRegistry().getTCs(schemaDataObject);
    for (SchemaEditorTopComponent tc : tCs) {
      tc.close();
    }
    // Reports true whenever at least one window was found, whatever each close returned.
    return !tCs.isEmpty();
  }

}
