/*
 * Builds a query from the values in the single selected row, sets it as the result set's working
 * query, then switches open views to query mode. performAction re-runs shouldBeEnabled and groups
 * the selected fields by vertex state. doPerformAction then adds one field-operator-value
 * expression per queryable field, starting from either ALL_DATA or the current working query as
 * clearPreviousQuery decides. The query is written in a background phase under the result set's
 * lock, and the view switch follows on the AWT thread.
 */
package com.im.ijc.core.api.actions;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTerm;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.util.DIFUtilities;
import com.im.df.util.ui.DateFormatProvider;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.ViewMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.nodes.Node;
import org.openide.util.NbBundle;

/**
 * First filter data in grid-WS basing on selection made in this row. Then
 * perform the action from this abstract class.
 */
public abstract class AbstractSearchByValueAction extends AbstractBrowseFieldSelectionAwareAction {

	private static final Logger LOG = Logger.getLogger(AbstractSearchByValueAction.class.getName());

	/**
	 * Any value of this system property, even an empty one, makes canUseContains return false, so
	 * text fields are searched with EQUALS instead of CONTAINS.
	 */
	private static final String USE_EQUALS_AS_DEFAULT_OPERATOR_FOR_TEXT = "ijc.useEqualsAsDefaultOperatorForText";

	@Override
	public void performAction(Node[] activatedNodes) {
		IJCWidget widget = findWidget(activatedNodes);
		Multimap<DFResultSet.VertexState, DFField> vs2fields = partitionFieldsByVertexState(widget);
		// Enablement is checked again at run time. The action also stops when no selected field
		// has a vertex state with a selected row, because the partition then comes back empty and
		// doPerformAction needs at least one key.
		if (!shouldBeEnabled(widget) || vs2fields.isEmpty()) {
			LOG.log(Level.INFO, "{0} should be disabled. Not performing it.", this);
		} else {
			doPerformAction(vs2fields);
		}
	}

	/**
	 * Perform action for given vertex-states.
	 * @param vs2fields selected fields partitioned by their vertex-states
	 */
	@VisibleForTesting
	void doPerformAction(Multimap<DFResultSet.VertexState, DFField> vs2fields) {
		// The result set comes from whichever vertex state the multimap yields first. Its working
		// query is the base and also the target of the final update.
		DFResultSet rs = vs2fields.keySet().iterator().next().getResultSet();

		DFTermExpression origTerm = clearPreviousQuery() ? DFTermExpression.ALL_DATA : rs.getWorkingQuery();
		// The accumulated term is held in a final reference so that the anonymous runner below can
		// read it.
		final AtomicReference<DFTermExpression> newTerm = new AtomicReference<DFTermExpression>(origTerm);

		// HashMultimap gives no fixed key order, so the expressions of different vertex states are
		// added in no particular order. Each call builds on the term returned by the previous one.
		for (Map.Entry<DFResultSet.VertexState, Collection<DFField>> entry : vs2fields.asMap().entrySet()) {
			DFResultSet.VertexState vs = entry.getKey();
			Set<DFField> fields = new LinkedHashSet<>(entry.getValue());
			newTerm.set(searchByValues(vs, fields, newTerm.get()));
		}

		String msg = NbBundle.getMessage(AbstractSearchByValueAction.class, "MSG_SettingWorkingQuery");
		UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(rs.getLockable(), msg, false) {
			@Override
			public void phase1InRequestProcessor() {
				rs.setWorkingQuery(newTerm.get(), getEnvironment());
			}
			@Override
			public void phase2InAWT() {
				//automatic switch to query mode for all open data-trees
				IJCCoreUtils.switchAllOpenedViewsMode(rs.getDataTree(), ViewMode.QUERY);
			}
		};
		runner.start();
	}

	/**
	 * Splits given widget-gridws into vertex-state per their fields.
	 * @param widget
	 */
	private Multimap<DFResultSet.VertexState, DFField> partitionFieldsByVertexState(IJCWidget widget) {
		List<? extends DFField> fields = widget.getSelectedFields();
		Multimap<DFResultSet.VertexState, DFField> multimap = HashMultimap.create();
		for (DFField field : fields) {
			DFResultSet.VertexState vertexState = widget.getVertexState(field);
			// Fields whose vertex state is missing or has no selected row are left out of the
			// search.
			if (vertexState == null || vertexState.getSelection().isEmpty()) {
				//skip if there's no selection
				continue;
			}
			multimap.put(vertexState, field);
		}
		return multimap;
	}

	/**
	 * Searches by given fields, all fields are from given single vertex-state.
	 * @param vs
	 * @param fields
	 * @param origTerm
	 */
	private DFTermExpression searchByValues(DFResultSet.VertexState vs, Set<? extends DFField> fields, DFTermExpression origTerm) {
		// Only the lowest selected index is used. For the widget's own vertex state,
		// shouldBeEnabled has already required a single-row selection.
		Comparable<?> rowId = vs.getIdAt(vs.getSelection().getMinSelectionIndex());
		Map<Comparable<?>, Map<String, Object>> data = vs.getData(
				Collections.singletonList(rowId),
				fields, DFEnvironmentRO.DEV_NULL
		);
		Map<String, Object> row = data.get(rowId);
		DFTermExpression newTerm = origTerm;
		for (DFField f : fields) {
			List<Object> operands = new ArrayList<Object>();
			Object operand = row.get(f.getId());
			// Dates become text in the field's own date format, so the operand matches what the
			// user sees.
			if (operand instanceof Date) {
				operand = DateFormatProvider.getDateFormat(f).format((Date) operand);
			}
			// Fields that can't be queried are skipped. With several fields selected, this is the
			// only place non-queryable ones are dropped.
			if (!f.isQueryable()) {
				continue;
			}
			operands.add(operand);
			DFOperator operator;
			// Choice order: CONTAINS for text fields when allowed, then EQUALS, then the field's
			// default operator.
			if (DFFields.isText(f) && Operators.CONTAINS.isFieldAcceptableAsOperand(f) && canUseContains()) {
				operator = Operators.CONTAINS;
			} else if (Operators.EQUALS.isFieldAcceptableAsOperand(f)) {
				operator = Operators.EQUALS;
			} else {
				operator = Operators.getDefaultOperatorFor(f);
			}

			// A missing value is searched as NULL with no operands; for example an empty cell
			// yields "field is null".
			if (operand == null) {
				operator = Operators.NULL;
				operands.clear();
			} else if (DIFUtilities.findCapability(f, DFFieldBooleanCapability.class) != null) {
				DFDataConvertor convertor = DIFUtilities.findConvertorFor(DFFieldBooleanCapability.class);
				if (convertor != null && convertor.checkDataAcceptance(operand, null)) {
					//convert operand to Boolean
					Object value = convertor.convert(operand, null);
					if (value instanceof Boolean) {
						// A boolean field whose value converts to TRUE or FALSE uses the matching
						// operand-less operator. Otherwise the chosen operator keeps the raw
						// value.
						if (value.equals(Boolean.TRUE) && Operators.TRUE.isFieldAcceptableAsOperand(f)) {
							operator = Operators.TRUE;
							operands.clear();
						} else if (value.equals(Boolean.FALSE) && Operators.FALSE.isFieldAcceptableAsOperand(f)) {
							operator = Operators.FALSE;
							operands.clear();
						}
					}
				}
			} else {
				// Pads with empty strings while minOperands exceeds size+1. With minOperands 3 and
				// one value, one "" is added and the loop stops at two operands.
				while (operator.getMinOperands() > operands.size() + 1) {
					operands.add("");
				}
			}
			DFTermExpression expr = DFTermsFactory.createFieldOperatorValueExpr(
					operator, f,
					new HashMap<>(),
					operands.toArray()
			);
			// Each expression is merged into the running term within the result set's data tree.
			newTerm = DIFUtilities.addNewExpression(newTerm, expr, vs.getResultSet().getDataTree());
		}
		return newTerm;
	}

	/**
	 * Returns true if the previous working query should be replaced instead of extended.
	 */
	protected abstract boolean clearPreviousQuery();

	@Override
	protected boolean enableWhenNoRows() {
		return false;
	}

	/**
	 * Returns true if contains can be used as the default operator for text-fields.<p>
	 *
	 * This will return true as long as system-property jvm-arg
	 * #USE_EQUALS_AS_DEFAULT_OPERATOR_FOR_TEXT is not set to anything, same as by
	 * default. Using this user can select between using "contains" as the
	 * default-operator V "equals" as the default operator for text fields.
	 */
	public static boolean canUseContains() {
		String commandLineSwitch = System.getProperty(USE_EQUALS_AS_DEFAULT_OPERATOR_FOR_TEXT);
		return commandLineSwitch == null;
	}

	/**
	 * A query is editable when it is ALL_DATA, or an AND/OR whose operands are all expressions.
	 * For example, a single top-level field term returns false.
	 */
	private static boolean isEditableQuery(DFTermExpression f) {
		if (f.isAllData()) {
			return true;
		}
		if (f.getOperator() != Operators.AND && f.getOperator() != Operators.OR) {
			return false;
		}
		for (DFTerm t : f.getOperands()) {
			if (!(t instanceof DFTermExpression)) {
				return false;
			}
		}
		return true;
	}

    @Override
    public boolean enableAccordingToCurrentSelection(IJCWidget widget) {
    	// The checks performAction relies on come first; no widget or vertex state fails them.
    	if (!shouldBeEnabled(widget)) {
    		return false;
    	}
        DFResultSet.VertexState vs = widget.getVertexState();
        if (vs == null) {
            return true;
        }
        // Enablement is also looked up per entity under the concrete subclass's simple name, so
        // each subclass can be switched off separately.
        DFEntity entity = vs.getVertex().getEntity();
        String actionName = getClass().getSimpleName();
        return DIFUtilities.isItemActionEnabled(entity, actionName);
    }

    @Override
    public boolean enable(Node[] activatedNodes) {
        DFEntity entity = findEntity(activatedNodes);
        String actionName = getClass().getSimpleName();
        return super.enable(activatedNodes) && DIFUtilities.isItemActionEnabled(entity, actionName);
    }

	/**
	 * Returns true if this action should be enabled right now.
	 */
	private boolean shouldBeEnabled(IJCWidget widget) {
		// The superclass selection check runs first, so the lookups below start from a widget that
		// passed it.
		if (!super.enableAccordingToCurrentSelection(widget)) {
			return false; //quick-exit as we are calling this from #performAction()
		}
		if (widget.getLookup().lookup(IJCWidget.Queryable.class) == null) {
			return false;
		}
        DFResultSet.VertexState vs = widget.getVertexState();
        // Requires a working query that new expressions can be merged into, and exactly one
        // selected row.
        if (!isEditableQuery(vs.getResultSet().getWorkingQuery()) || !getSelection(vs, widget).isSingleRow()) {
        	return false;
        }
        List<? extends DFField> selFields = widget.getSelectedFields();
        if (selFields.isEmpty()) {
        	return false;
        }
        // The extra checks apply only to a single field: it must be queryable, and a widget that
        // provides renderers must not render it with a RendererCallback.
        if (selFields.size() == 1) {
        	if (!selFields.get(0).isQueryable()) {
        		return false;
        	}
            if (widget instanceof IJCWidget.RendererProvider && hasRendererCallbackRenderer(widget, selFields.get(0))) {
                return false;
            }
        }
        return true;
	}

    private static boolean hasRendererCallbackRenderer(IJCWidget widget, DFField field) {
        // The cast holds because the caller checks that the widget is a RendererProvider first.
        IJCWidget.RendererProvider rendererProvider = (IJCWidget.RendererProvider) widget;
        Object renderer = rendererProvider.getRendererForField(field);
        return renderer instanceof IJCWidget.RendererCallback;
    }
}
