/*
 * Describes what a URL resolves to: its parameters, the task it names, and the views, data tree
 * and schema it refers to. execute starts the work and returns a RequestProcessor task.
 */
package com.im.ijc.core.api.url;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFView;

import java.util.List;

import org.openide.util.RequestProcessor;

public interface URLContent {
  RequestProcessor.Task execute();
  String getParameter(StandardProperty sp);
  URLTask getURLAction();
  List<DFView> getDFViews();
  DFDataTree getDFDataTree();
  DFSchema getSchema(boolean baseSchemaIfMissing);
  boolean isDeployedProject();
  String getBaseURL();
  String toExternalForm();
}
