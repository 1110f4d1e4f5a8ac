package com.im.ijc.core.api.actions;

import chemaxon.struc.Molecule;

import com.google.common.base.Optional;
import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.chem.ChemUtils;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.IJCWidgetCookie;
import com.im.ijc.core.api.cookie.VertexStateCookie;
import com.im.ijc.core.api.views.IJCWidget;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.openide.nodes.Node;
import org.openide.util.WeakListeners;

/**
 * Superclass of Decompose-RGroup actions both for View in GridView and ChemView.
 */
public abstract class AbstractRGroupDecompositionAction extends AbstractIJCWidgetCookieAction {

	private static final Logger LOG = Logger.getLogger(AbstractRGroupDecompositionAction.class.getName());

	/**
	 * This holds the only strong reference to the current listener, since the result set sees it
	 * only through a weak wrapper. Replacing it lets the old listener be collected, and until then
	 * it ignores events.
	 */
	private PropertyChangeListener lastResultSetListener;

	/**
	 * returns true if the last query in the VertexState contains some rgroups in a JChem structure field
	 * @param vs VertexState
	 * @param widget IJCWidget
	 */
	private static boolean lastQueryHadRGroups(DFResultSet.VertexState vs, IJCWidget widget) {
		logDebug("lastQueryHadRGroups called: {0}, {1}", vs, widget);
		if (vs == null) {
			logDebug("vertex state is null");
			return false;
		}
		if (widget == null) {
			logDebug("widget is null");
			return false;
		}

		DFTermExpression lastExecutedQuery = vs.getResultSet().getLastExecutedQuery();
		// An all-data query carries no structure condition, so there is nothing to decompose.
		if (lastExecutedQuery.isAllData()) {
			logDebug("query is All data");
			return false;
		}

		DFField structureField = getStructureField(widget);
		if (structureField == null) {
			logDebug("structure field NOT found"); //todo: test: is this a correct condition???
			return false;
		} else {
			DFEntity structureEntity = structureField.getEntity();
			JChemEntityCapability jchemEnt = DIFUtilities.findCapability(structureEntity, JChemEntityCapability.class);
			if (jchemEnt == null) {
				logDebug("JChemEntityCapability NOT found: {0}", structureEntity.getCapabilities());
				return false;
			}
			int tableType = jchemEnt.getJchemTableType();
			if ((tableType == 3) || (tableType == 1)) { //todo: test: is this a correct condition???

				//no idea, if all this query will be (or should be?) included in some kind of jchem-jar class
				//work for now
				logDebug("JChem-table-type does NOT fit: {0}", tableType);
				return false;
			} else {
				//now there is a supported-jchem-table field selected, so just focus for presence of RgroupDecomposition
				ChemUtils.MolCoreDescriptor mcp = ChemUtils.findMolCoreDescriptor(
				        lastExecutedQuery, structureField);
				if (mcp == null) {
					logDebug("MolCoreDescriptor NOT found: {0}, {1}",
					        lastExecutedQuery, structureField);
					return false;
				}
				Molecule mol = mcp.getMoleculeCore();
				logDebug("MolCore: {0}", mol);

				// Enabled only when the core found in the query is a query molecule. A missing
				// core counts as false.
				boolean result = mol == null ? false : mol.isQuery();
				logDebug("lastQueryHadRGroups returns: {0}", result);
				return result;
			}
		}
	}

	/**
	 * For multi-select return 1st field which looks like a structure
	 * @param widget IJCWidget
	 */
	static DFField getStructureField(IJCWidget widget) {
		// The LinkedHashSet keeps the entities in bound-field order without duplicates, so the
		// first entity with a structure field wins.
		Collection<DFEntity> widgetEntities = new LinkedHashSet<>();
		for (DFField field : widget.getBoundFields()) {
			widgetEntities.add(field.getEntity());
		}
		for (DFEntity entity : widgetEntities) {
			Optional<DFField> maybeStructureField = ChemUtils.getStructureField(entity);
			if (maybeStructureField.isPresent()) {
				return maybeStructureField.get();
			}
		}
		return null;
	}

	@Override
	protected boolean enableAccordingTo(DFResultSet.VertexState vs, IJCWidget widget) {
		logDebug("enableAccordingTo called: {0}, {1}", vs, widget);
		boolean result = lastQueryHadRGroups(vs, widget);
		logDebug("enableAccordingTo returns: {0}", result);
		return result;
	}

	@Override
	protected Class<?>[] cookieClasses() {
		return new Class<?>[] {IJCWidgetCookie.class, VertexStateCookie.class};
	}

	@Override
	public boolean enable(Node[] activatedNodes) {
		// Every enable call drops the previous listener, so at most one listener reacts at a time.
		lastResultSetListener = null;
		DFResultSet.VertexState vs = findVS(activatedNodes);
		if (vs != null) {
			lastResultSetListener = new ResultSetListener();
			DFResultSet rs = vs.getResultSet();
			// The weak wrapper lets the listener be collected once lastResultSetListener no longer
			// refers to it.
			rs.addPropertyChangeListener(WeakListeners.propertyChange(lastResultSetListener, rs));
		}

		return super.enable(activatedNodes);
	}

	private static void logDebug(String msg, Object... params) {
		if (LOG.isLoggable(Level.FINEST)) {
			LOG.log(Level.FINEST, msg, params);
		}
	}

	private final class ResultSetListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Events from result sets registered by earlier enable calls are ignored.
			if (this != lastResultSetListener) {
				return;
			}
			String propName = evt.getPropertyName();
			if (propName.equals("lastExecutedQuery")) {
				// updateEnabledState runs later on the event dispatch thread, whatever thread
				// fired the event.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						updateEnabledState();
					}
				});
			}
		}
	}
}
