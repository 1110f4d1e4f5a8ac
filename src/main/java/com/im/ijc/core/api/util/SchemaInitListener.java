package com.im.ijc.core.api.util;

import com.im.df.api.DFSchemaProvider;

/**
 * Notified by SchemaInitManager after each init run that obtained the schema lock, whatever its
 * outcome.
 */
public interface SchemaInitListener {

  //~ Methods --------------------------------------------------------------------------------------------------------

  /**
   * Notified when initialization of schema is finished.
   *
   * @param  schemaProvider  schema provider
   */
  void onSchemaInit(final DFSchemaProvider schemaProvider);
}
