/*
 * Checks the schema refresh connections of each schema as it initializes and reports problems to
 * the user. run() registers the instance with SchemaInitManager, and onSchemaInit does the work
 * for every schema that follows. Schemas without SchemaRefreshProperties are skipped at FINE
 * level. Otherwise a PlexusConnectSchemaRefresh is built from the properties and the schema's
 * modification and server services. A non-null result from checkConnections is logged as a warning
 * and shown in an error dialog.
 */
package com.im.ijc.core.startup;

import com.chemaxon.dif.db.api.schema.PlexusConnectSchemaRefresh;
import com.im.commons.ui.Dialogs;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.friend.server.IJCModificationServerService;
import com.im.df.api.friend.server.IJCServerService;
import com.im.df.api.friend.server.SchemaRefreshProperties;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.util.SchemaInitListener;
import com.im.ijc.core.api.util.SchemaInitManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * Checks the schema refresh connections of each initialized schema
 */
public final class SchemaRefreshChecker implements Runnable, SchemaInitListener {
	
	private static final Logger LOG = Logger.getLogger(SchemaRefreshChecker.class.getName());
		
	public SchemaRefreshChecker() {
		
	}
	
	@Override
	public void run() {
		SchemaInitManager.addSchemaInitListener(this);
	}

	@Override
	public void onSchemaInit(DFSchemaProvider schemaProvider) {
		DFSchema schema = schemaProvider.getState().getSchema();
		// A null capability means refresh is not configured for this schema, so there is nothing
		// to check.
		SchemaRefreshProperties refreshProps = DIFUtilities.findCapability(schema, SchemaRefreshProperties.class);
		if (refreshProps == null) {
			LOG.log(Level.FINE, "Schema refresh not configured");
			return;
		}
		
		LOG.log(Level.FINE, "Running {0}", SchemaRefreshChecker.class.getSimpleName());
		
		IJCModificationServerService ijcModificationServerService = DIFUtilities.findCapability(schema, IJCModificationServerService.class);
		// Either service may be null if the schema lacks it; the values are passed through as
		// found.
		IJCServerService ijcServerService = DIFUtilities.findCapability(schema, IJCServerService.class);
		
		PlexusConnectSchemaRefresh schemaRefresh = new PlexusConnectSchemaRefresh(refreshProps, ijcModificationServerService, ijcServerService);
		// A null result means every connection passed; any other value is the text that goes into
		// the localized message.
		String errMsg = schemaRefresh.checkConnections();
		if (errMsg == null) {
			LOG.log(Level.FINE, "Schema refresh is configured and running");
		} else {
			String message = NbBundle.getMessage(SchemaRefreshChecker.class, "SchemaRefreshChecker.errMsg", errMsg);
			LOG.log(Level.WARNING, message);
			Dialogs.showError(message);
		}
	}

}
