/*
 * Implements an action that opens a non-modal dialog for adding a row to the entity shown in the
 * active view. The user either types field values for a new row or, for one-to-many and
 * many-to-many links, names an existing row by ID to join to the parent row selected in the parent
 * widget. performAction first fires the onInsertRows and beforeInsertWindow hook events and builds
 * the dialog only when neither is consumed. performActionInternal then resolves the link to the
 * parent vertex and the parent's key value and bundles them into an InsertState that every
 * listener shares. The mode and fetch listeners rebuild the editor through refreshDataEntryPanel
 * or retrieveAndRefresh, and the Add button dispatches to doInsertNewRow or doInsertJoinTableRow,
 * which write in a background runner and add the resulting ID to the view's result set.
 */
package com.im.ijc.core.api.actions;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.im.commons.progress.BackgroundRunner;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.capabilities.DFDataEditCapability;
import com.im.df.api.capabilities.StructureEntityCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFDataTree.Edge;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFInsertDescription;
import com.im.df.api.dml.DFRelationDataProvider;
import com.im.df.api.dml.DFResultSet.VertexState;
import com.im.df.api.dml.DFSchemaDataProvider;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.ui.BinaryDataSupport;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.api.util.UIEnvironmentRW;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.ui.RowInsertModeSelectorPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.Mnemonics;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;
import org.openide.windows.WindowManager;

/**
 * Defines an Insert action. This adds a row to a database table.
 * 
 */
public class InsertRowAction extends AbstractIJCAction {
    /**
     * Editor values captured just before loadFromSelected overwrites them, so revertLoad can put
     * them back; the field belongs to the action instance, not to InsertState, so it is shared by
     * every dialog this action opens.
     */
    private Map<String,Object> backupValues;
	
    @Override
	protected boolean enableOnlyInBrowseMode() {
		return true;
	}

    /**
     * The display name comes from this package's resource bundle under NAME_Insert_row.
     */
    public String getName() {
        return NbBundle.getMessage(InsertRowAction.class, "NAME_Insert_row");
    }

    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/RowInsert.png"; // NOI18N
    }

    
    /**
     * Beyond the base class checks, requires that the activated nodes lead to a view top
     * component, since performAction passes that form to the hook events and rejects a null form.
     */
    @Override
    public boolean enable(Node[] activatedNodes) {
        if (super.enable(activatedNodes)) {
            AbstractViewTopComponent form = IJCCoreUtils.findTopComponent(activatedNodes);
            return form != null;
        } else {
            return false;
        }
    }
    
    /**
     * Disabled when there is no vertex state, the state is locked, or the vertex is invalid. For a
     * child vertex it is also disabled when the parent lacks exactly one selected row, or when a
     * many-to-one or one-to-one child already holds a row. It is disabled as well when the entity
     * forbids inserts or its data provider is locked forever. Example: a one-to-one child already
     * showing one row (size 1) is disabled, because a second linked row would not be allowed.
     */
    @Override
    protected boolean enableAccordingTo(VertexState vertexState, IJCWidget widget) {
        if (vertexState == null || (DIFUtilities.getLockable(vertexState).isLocked())|| !vertexState.getVertex().isValid())
            return false;
        
        Edge edgeFromParent = vertexState.getVertex().getIncomingEdge();
        if (edgeFromParent != null) {
            // if the parent of this can have more than 1 selected rows, we cannot establish the link
            // to the single selected row in that widget => cannot enable insert
            VertexState parentVS = vertexState.getResultSet().getVertexState(edgeFromParent.getOrigin());
            if (!parentVS.getSelection().isSingleRow())
                return false;
            
            DFRelationship.Type edgeType = edgeFromParent.getRelationshipDir().getType();
            // A child on the single side of the link may hold at most one row for the selected
            // parent, so any existing row blocks a new one.
            if ((edgeType.equals( DFRelationship.Type.MANY_TO_ONE) || edgeType.equals(DFRelationship.Type.ONE_TO_ONE))
                && vertexState.getSize() > 0)
                return false;
        }
        
        DFEntity entity = vertexState.getVertex().getEntity();
        if (!DIFUtilities.isEntityDataEditable(entity, DFDataEditCapability.Type.INSERT))
            return false;
        
        // if data listing is locked, cannot save => disable action
        DFSchema schema = DFSchemas.find(entity);
        DFEntityDataProvider edp = schema.getDataProvider().getEntityDataProvider(entity);
        if (DIFUtilities.getLockable(edp).isLockedForever())
            return false;
        
        return true;
    }

    
    /**
     * Both hook events always fire, even when the first one is consumed, and each receives the
     * same immutable map holding the form and the vertex state; if either returns true, no dialog
     * opens.
     */
    @SuppressWarnings("unchecked")
    protected void performAction(Node[] activatedNodes) {
        final VertexState vs = findVS(activatedNodes);
        AbstractViewTopComponent form = IJCCoreUtils.findTopComponent(activatedNodes);
        // Throws IllegalStateException when no form is found; enable normally prevents this by
        // requiring a top component.
        Preconditions.checkState(form != null, "form");
        Map<String, Object> eventParams = ImmutableMap.of("form", (Object) form, "vertexState", vs);
        
        // Calls onInsertRows event.  This event is being deprecated
        boolean consumedByDeprecatedOnInsertRowsEvent = handleHookEvent(form, "onInsertRows", eventParams);
        
        // Calls beforeInsertWindow event.  This allows for the default window opening behaviour to be bypassed.
        boolean consumedByBeforeInsertWindowEvent = handleHookEvent(form, "beforeInsertWindow", eventParams);
        
        if (consumedByBeforeInsertWindowEvent || consumedByDeprecatedOnInsertRowsEvent)
            return;
        
        performActionInternal(vs, form);
    }
    
    
    /**
     * Builds and shows the insert dialog. It first works out from the incoming edge which field of
     * this entity and which field of the parent form the link, and reads the parent's key value
     * from the parent's single selected row. It then lays out the mode selector, editor and
     * message label, wires the listeners to one shared InsertState, and opens a non-modal dialog
     * sized from saved preferences.
     */
    private void performActionInternal(final VertexState vs, final AbstractViewTopComponent form) {        
        // get the relationship data if any
        DFEntity myEntity = vs.getVertex().getEntity();
        DFEntity peerEntity = null;
        DFRelationship.Direction relDir = null;  // direction from child to parent
        DFField myField = null, peerField = null;
        // The value stored in the link field of a new row, or passed when joining an existing row;
        // it stays null when there is no parent or no single parent row.
        Comparable<?> peerID = null;
        // Set when a forward relationship's parent row has no value in its link field; the dialog
        // then shows this as an error in the selector panel.
        boolean peerIDnotFound = false;
        
        
        Edge edge = vs.getVertex().getIncomingEdge();
        if (edge != null) {
            DFDataTree.Vertex vertex = edge.getOrigin();
            peerEntity = vertex.getEntity();
            // The direction is resolved as seen from this entity, and then the source field's
            // entity decides which end is ours, because either the source or the destination field
            // may belong to this entity.
            relDir = DIFUtilities.findDirectionFromOrigin(edge.getRelationshipDir().getOwner(), myEntity);
            if (relDir.getSrcField().getEntity().equals(myEntity)) {
                myField = relDir.getSrcField();
                peerField = relDir.getDestField();
            } else {
                myField = relDir.getDestField();
                peerField = relDir.getSrcField();
            }
            
            // a parent vertex exists; fetch the data for that vertex if there is a single row selected
            VertexState peerVS = vs.getResultSet().getVertexState(vs.getVertex().getIncomingEdge().getOrigin());
            
            // retrieve the ID for this selected corresponding row
            int index = -1;
            // A parent with exactly one row is used even when nothing is selected; otherwise only
            // a single selected row gives an index, and -1 leaves peerID null.
            if (peerVS.getSize() == 1)
                index = 0;
            else {
                SelectionDescription sel = peerVS.getSelection();
                if (sel.isSingleRow())
                    index = sel.getMinSelectionIndex();
            }
            
            if (index != -1) {
                Comparable<?> id = (Comparable<?>) peerVS.getIdAt(index);
                // Fetches only that one parent row, sending progress to the discarding
                // environment.
                Map<Comparable<?>,Map<String,Object>> data = peerVS.getData(Collections.singletonList(id), DFEnvironmentRO.DEV_NULL);
                Map<String,Object> row = data.get(id);
                if (row != null) {
                    // Reads the parent's link field. For a reversed relationship with no value
                    // there, the parent's own ID field is used instead, while a forward
                    // relationship with no value is flagged as not found.
                    peerID = (Comparable<?>) row.get(peerField.getId());
                    if (peerID == null) {
                        // if relationship is reversed ==> do the usual business
                        if (!relDir.isForward())
                            peerID = (Comparable<?>) row.get(peerField.getEntity().getIdField().getId());
                        else
                            peerIDnotFound = true;
                    }
                }
            }
        }

        // make the effective final to be used in following inner class
        final DFRelationship.Direction dir = relDir;
        
        ///////////////////////////////////////////
        // checks done, now build the dialog layout
        String childName = myEntity.getName();
        // The parent names stay null when there is no incoming edge, and setDetails receives them
        // as they are.
        String peerEntityName = null;
        String peerFieldName = null;
        if (peerEntity != null) {
            peerEntityName = peerEntity.getName();
            peerFieldName = peerField.getName();
        }
        
        DFEntityDataProvider edp = myEntity.getSchema().getDataProvider().getEntityDataProvider(myEntity);
        // The selector panel supplies the chosen mode, the ID typed for fetching, and the load and
        // clear buttons.
        final RowInsertModeSelectorPanel controllerP = new RowInsertModeSelectorPanel();
        
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        final JPanel editorPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        editorPanel.setBorder(BorderFactory.createTitledBorder(
                NbBundle.getMessage(InsertRowAction.class, "TITLE_rowData")));
        mainPanel.setPreferredSize(new Dimension(650, 500));
        mainPanel.add(editorPanel, BorderLayout.CENTER);
        
        // adds a message label at the bottom
        final JLabel msgLabel = new JLabel(" ");
        mainPanel.add(msgLabel, BorderLayout.SOUTH);
        
        mainPanel.add(controllerP, BorderLayout.NORTH);
            
        // check for error conditions
        if (peerIDnotFound) {
            // The dialog still opens; the message only tells the user that the parent row holds no
            // value for the link.
            controllerP.setFetchMessage(
                    NbBundle.getMessage(InsertRowAction.class, "LBL_CantFindMyField", myField.getName()),
                    RowInsertModeSelectorPanel.MessageKind.ERROR);
        }
        
        final JButton insertButton = new JButton();
        Mnemonics.setLocalizedText(insertButton,
                NbBundle.getMessage(InsertRowAction.class, "TXT_Add"));
        
        // One InsertState is shared by every listener and callback of this dialog, so a builder
        // installed by any of them is the one the insert handler reads values from.
        final InsertState insertState = new InsertState(controllerP, edp, dir, peerID, myField, peerField, insertButton, msgLabel);
        
        final FetchRowActionListener fetchAL = new FetchRowActionListener(insertState, editorPanel);
        controllerP.addFetchActionListener(fetchAL);
        controllerP.addModeActionListener(new ModeActionListener(insertState, editorPanel));
        
        // Selecting an existing row is offered only for many-to-many and one-to-many directions;
        // any other type, or no parent at all, allows new rows only.
        if (dir != null && dir.getType() == DFRelationship.Type.MANY_TO_MANY) {
            controllerP.enableSelectExisting(true);
        } else if (dir != null && dir.getType() == DFRelationship.Type.ONE_TO_MANY) {
            controllerP.enableSelectExisting(true);
        } else {
            controllerP.enableSelectExisting(false);
        }
        
        controllerP.setDetails(childName, peerEntityName, peerFieldName, peerID);
        // Loading from the table is offered only when exactly one row is selected in this widget,
        // which matches the check inside loadFromSelected.
        controllerP.enableLoad(vs.getSelection().getSelectedRowsCount() == 1);
        // Load copies the selected row into the editor after saving the current values; Clear
        // restores those saved values.
        controllerP.setLoadMethod(new Runnable() {
            @Override
            public void run() {
                loadFromSelected(insertState, editorPanel, vs);
            }
        });
        controllerP.setClearMethod(new Runnable() {
            @Override
            public void run() {
                revertLoad(insertState, editorPanel);
            }
        });
        
        // do first refresh of the data entry panel
        refreshDataEntryPanel(insertState, editorPanel);
        
        // One-element arrays let the anonymous listener reach the dialog and its last known size,
        // which are set only after the listener is created.
        final Dimension[] oldSize = new Dimension[1];
        final JDialog[] dialog = new JDialog[1];
        final SizeType sizeType = getDialogSizeType(vs); 
        
        // Handles every dialog button press. It first saves the dialog size if the user resized it
        // and clears the message label. Only for the Add button does it disable the button and
        // dispatch by mode, and the chosen insert path re-enables the button when it finishes or
        // fails.
        ActionListener insertActionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Dimension newSize = dialog[0].getSize();
                // Comparing against the baseline size avoids writing preferences on clicks when
                // the size has not changed.
                if (!oldSize[0].equals(newSize)) {
                    setSize(sizeType, newSize);
                }
                
                msgLabel.setText(" "); // NO18N
                
                if (e.getSource() == insertButton) {
                    insertButton.setEnabled(false); // to prevent duplicate inserts
                    RowInsertModeSelectorPanel.Mode mode = insertState.controllerP.getMode();
                    // SELECT_ROW links the row named in the fetch field to the parent; NEW_ROW
                    // inserts the values typed in the editor.
                    switch (mode) {
                    case SELECT_ROW:
						doInsertJoinTableRow(edp, insertState, vs, insertButton, msgLabel);
                        break;
                    case NEW_ROW:					
                        doInsertNewRow(edp, insertState, vs, insertButton, msgLabel, form);
                        break;
                    }
                }
            }
        };
        
        // The dialog is non-modal, with Add as the default button plus a close option, and every
        // button press goes to insertActionListener.
        DialogDescriptor dd = new DialogDescriptor(
                mainPanel,
                NbBundle.getMessage(InsertRowAction.class, "Dialog_Add_rows"), 
                false,
                new Object[] { insertButton, NotifyDescriptor.CLOSED_OPTION },
                insertButton,
                DialogDescriptor.DEFAULT_ALIGN,
                null,
                insertActionListener);
        dd.setModal(false);
        dialog[0] = (JDialog) DialogDisplayer.getDefault().createDialog(dd);
        dialog[0].setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        
        // The baseline for change detection is the default size, replaced by the size saved for
        // this size type when one exists.
        oldSize[0] = dialog[0].getSize();
        Dimension modifiedSize = getSize(sizeType);
        if (modifiedSize != null) {
            dialog[0].setSize(modifiedSize);
            oldSize[0] = modifiedSize;
        }
        
        // show the dialog
        dialog[0].setVisible(true);
    }

    
    /**
	 * Loads the values selected from the table into the JTextFields
	 */
	private void loadFromSelected(InsertState insertState, JPanel editorPanel, VertexState vs) {
		// Saves the current editor values before overwriting them. If the selection is no longer a
		// single row, row stays null and the panel is rebuilt with default values.
		backupValues=insertState.builder.getValues();
		List<DFField> fields = insertState.edp.getEntity().getFields().getItems();
		Map<String, Object> row = null;
		if (vs.getSelection().getSelectedRowsCount()==1){
			// Requests all entity fields for the selected IDs and keeps the entry of the first ID.
			row = insertState.edp.getData(vs.getSelectedRowsIds(), Sets.newHashSet(fields),DFEnvironmentRO.DEV_NULL).get(vs.getSelectedRowsIds().get(0));
		}
		refreshDataEntryPanel(insertState, editorPanel, row);
	}
    
	/**
	 * Reloads original values into the JTextFields
	 */
	private void revertLoad(InsertState insertState, JPanel editorPanel) {
		// When backupValues is null, the panel is rebuilt with default and link values, as for a
		// fresh new row.
		refreshDataEntryPanel(insertState, editorPanel, backupValues);
	}
		
	
	/**
	 * Chooses which remembered dialog size applies: entities with a structure capability use
	 * MOLECULE, or REACTION when the capability's table type is 1, and all other entities use
	 * STANDARD.
	 */
	private SizeType getDialogSizeType(VertexState vs) {
	    DFEntity ent = vs.getVertex().getEntity();
	    StructureEntityCapability structCap = DIFUtilities.findCapability(ent, StructureEntityCapability.class);
	    
	    if (structCap != null) {
	        if (structCap.getJchemTableType() == 1)
	            return SizeType.REACTION;
	        else
	            return SizeType.MOLECULE;
	    } else
	        return SizeType.STANDARD;
	}

	/**
	 * Reads the width and height from module preferences under keys built from the class's string
	 * form, the size type name and .x or .y; a missing width returns null, so the dialog keeps its
	 * default size. Example: for STANDARD the width key is "class
	 * com.im.ijc.core.api.actions.InsertRowActionSTANDARD.x".
	 */
	private Dimension getSize(SizeType type) {
	    Preferences prefs = getPreferences();
	    
	    int x = prefs.getInt(this.getClass() + type.name() + ".x", -1);
	    if (x == -1)
	        return null;
	    
	    // The height defaults to -1 only if the width was stored without it; setSize always writes
	    // both keys together.
	    int y = prefs.getInt(this.getClass() + type.name() + ".y", -1);
	    return new Dimension(x, y);
	}
	
	private void setSize(SizeType type, Dimension dim) {
	    Preferences prefs = getPreferences();
	    
	    prefs.putInt(this.getClass() + type.name() + ".x", dim.width);
	    prefs.putInt(this.getClass() + type.name() + ".y", dim.height);
	}
	
	/**
	 * Uses the preferences node of the module that contains this class.
	 */
	private Preferences getPreferences() {
	    return NbPreferences.forModule(this.getClass());
	}
	
	
	/**
	 * Links an existing row, named by the ID typed in the selector, to the selected parent row.
	 * The typed text is converted with the ID field's convertor, and the row is fetched to confirm
	 * that it exists. Its value in this entity's link field becomes the value to connect. Each
	 * failure shows a notice and re-enables the Add button. The connection and the result-set
	 * update then run in a background runner.
	 */
	private void doInsertJoinTableRow(final DFEntityDataProvider edp, final InsertState insertState,
			final VertexState vs, final JButton insertButton, final JLabel msgLabel) {
		final DFEntity myEntity = edp.getEntity();
		String txt = insertState.controllerP.getObjectToFetch();
		Comparable<?> pk=null;
		try {
			// Any Throwable from the conversion counts as an illegal ID value.
			pk = (Comparable<?>) insertState.edp.getEntity().getIdField().getConvertor().convert(txt, null);
		} catch (Throwable t) {
			DialogDisplayer
					.getDefault()
					.notifyLater(
							new NotifyDescriptor.Exception(t, NbBundle
									.getMessage(InsertRowAction.class,
											"ERR_illegalValueForID", txt)));
			insertButton.setEnabled(true);
			return;
		}
		
		final Comparable<?> pkValue = pk;
		Map<Comparable<?>, Map<String, Object>> data = insertState.edp.getData(Collections.singletonList(pk), DFEnvironmentRO.DEV_NULL);
		Map<String, Object> row = data.get(pkValue);
		if (row == null) {
			DialogDisplayer
					.getDefault()
					.notifyLater(
							new NotifyDescriptor.Message(NbBundle
									.getMessage(InsertRowAction.class,
											"ERR_idNotFound", pkValue)));
			insertButton.setEnabled(true);
			return;
		}

		// The join uses the row's link field value, not the typed primary key; a null value means
		// the row cannot be connected.
		final Comparable<?> myID = (Comparable<?>) row.get(insertState.myField.getId());
		if (myID == null) {
		    DialogDisplayer
		            .getDefault()
		            .notifyLater(
		                    new NotifyDescriptor.Message(NbBundle
		                            .getMessage(InsertRowAction.class,
		                                    "ERR_fieldValueNotFound")));
		    insertButton.setEnabled(true);
		    return;
		}
		
		// resolve background task for join table insert		
		final DFSchemaDataProvider sdpJoin = myEntity.getSchema().getDataProvider();
		final String taskNameJoin = NbBundle.getMessage(InsertRowAction.class, "LOCK_InsertValue");
		DFRelationDataProvider relProv = sdpJoin.getRelationshipDataProvider(insertState.dir);
		// The relationship lock is taken on the calling thread and released in phase1Finally, so
		// it covers the whole background task.
		final DFLock relLock = DIFUtilities.getLockable(relProv).obtainLock(taskNameJoin);
		final UIEnvironmentRW envJoin = new UIEnvironmentRW(relLock, taskNameJoin, false);
		
		BackgroundRunner bRunnerJoin = new BackgroundRunner() {
			@Override
			public void phase1InRequestProcessor() {
				DFLock rsLock = null;
				try {					
					DIFUtilities.connectRelationalData(DIFUtilities.findDirectionFromOrigin(insertState.dir.getOwner(), myEntity),
							myID, insertState.peerID, envJoin);
					// After connecting, the result-set lock replaces the environment's lock so
					// insertId can add the typed key to this view; finally releases it even when
					// insertId fails.
					rsLock = DIFUtilities.getLockable(vs.getResultSet()).obtainLock(taskNameJoin);
					envJoin.setLock(rsLock);
					vs.insertId(pkValue, true, envJoin);
				} finally {
					if (rsLock != null) {
						rsLock.release();
					}
				}
			}

			@Override
			public void phase1Finally() {
				// Re-enables the button, releases the relationship lock and finishes the
				// environment whether phase 1 succeeded or not.
				insertButton.setEnabled(true);
				relLock.release();
				envJoin.finish();
			}

            @Override
            public boolean phase1Exception(Exception exc) {
                // Shows the failure to the user together with the exception's message.
                String msg = NbBundle.getMessage(InsertRowAction.class, "InsertRowAction.msg.insertToJoinError", exc.getMessage());
                DialogDisplayer.getDefault().notifyLater(new NotifyDescriptor.Message(msg));
                return true;
            }

			@Override
			public void phase2InAWT() {
				// Confirms success in black in the dialog's message label.
				msgLabel.setForeground(Color.BLACK);
				msgLabel.setText(NbBundle.getMessage(InsertRowAction.class,
						"LBL_rowAdded"));
			}
		};		
		bRunnerJoin.start();
	}

	/**
	 * Adds a new row toa table 
	 * 
	 * @param edp
	 * @param insertState
	 * @param vs
	 * @param insertButton
	 * @param msgLabel
	 *            the message label
	 */
	@VisibleForTesting
    void doInsertNewRow(final DFEntityDataProvider edp, final InsertState insertState,
			final VertexState vs, final JButton insertButton,
			final JLabel msgLabel, final AbstractViewTopComponent form) {
		final DFEntity myEntity = edp.getEntity();
		final DFSchemaDataProvider sdp = myEntity.getSchema().getDataProvider();

		// get the fields for the many to many table
		Map<String, Object> valuesMtoN = insertState.builder.getValues();
		
		// Calls beforeInsert event.  If the event is consumed, the default save behaviour is bypassed.
        Map<String, Object> eventParams = ImmutableMap.of("form", (Object) form, "vertexState", vs, "values", valuesMtoN);
		// Hook scripts receive the typed values. When beforeInsert is consumed, nothing is written
		// and the button is re-enabled at once.
		boolean consumed = handleHookEvent(form, "beforeInsert", eventParams);
        if (consumed) {
            insertButton.setEnabled(true);
            return;
        }

		final String taskNameMtoN = NbBundle.getMessage(InsertRowAction.class, "LOCK_InsertValue");
		// The runner is built on the entity provider's lockable, and getEnvironment supplies that
		// lock to the insert description.
		BackgroundRunner bRunnerMtoN = new UIBackgroundRunnerRW(DIFUtilities.getLockable(edp), taskNameMtoN, false) {
            // inside output
            private DFUpdateInfo updateInfo;
            
			// Builds a one-row insert description from the typed values, connects it to the parent
			// value when a relationship exists, and inserts it through the schema provider; phase
			// 2 reads the result from updateInfo.
			@Override
			public void phase1InRequestProcessor() {
				DFInsertDescription desc = DFInsertDescription.create(insertState.edp.getEntity(), valuesMtoN);
				desc.setLock(getEnvironment().getLock());
				
				if (insertState.dir != null) {
					desc.getFirstRow().connectRow(insertState.dir, insertState.peerID);
				}
				
				updateInfo = sdp.insert(desc, getEnvironment());
				
				// The result set is extended only for a non-duplicate result, because neither a
				// duplicate nor a null result adds a row to show.
				if ((updateInfo != null) && !updateInfo.isDuplicate()) {
					DFLock rsLock = null;
					try {
						rsLock = DIFUtilities.getLockable(vs.getResultSet()).obtainLock(taskNameMtoN);
						// Derives a read-write environment from the runner's environment with the
						// result-set lock, which insertId needs.
						DFEnvironmentRW env2 = EnvUtils.createRWFromRO(getEnvironment(), rsLock);
						
						vs.insertId(updateInfo.getId(), true, env2);
					} finally {
						if (rsLock != null) {
							rsLock.release();
						}
					}
				}
			}

			@Override
			public void phase1Finally() {
				// Runs whether or not the insert succeeded, so the Add button always becomes
				// usable again.
				insertButton.setEnabled(true);
			}

			@Override
			public void phase2InAWT() {
				// afterInsert fires whenever insert returned info, duplicate or not, before the
				// message is set; a duplicate beeps and shows the returned ID in red.
				if (updateInfo != null) {
				    // Calls afterInsert event.  This occurs after the database insert is finally carried out
				    Map<String, Object> eventParams = ImmutableMap.of("form", (Object) form, "vertexState", vs, "insertedId", updateInfo.getId(), "values", valuesMtoN);
				    InsertRowAction.this.handleHookEvent(form, "afterInsert", eventParams);
				    if (updateInfo.isDuplicate()) {
				        Toolkit.getDefaultToolkit().beep();
                        msgLabel.setForeground(Color.RED);            
                        msgLabel.setText(NbBundle.getMessage(InsertRowAction.class,
                                "LBL_duplCreatProhibited", updateInfo.getId()));
                    } else {
                        msgLabel.setForeground(Color.BLACK);            
                        msgLabel.setText(NbBundle.getMessage(InsertRowAction.class,
                                "LBL_rowAdded"));
                    }
				}
			}
		};
		bRunnerMtoN.start();
	}
    

	/** 
	 * Clears and refreshes the dataEntryPanel; uses the given data provider and physical table info to 
	 * display the row data in the given panel.
	 */
	private void refreshDataEntryPanel(final InsertState insertState, final JPanel editorPanel) {
		// A null row means every field starts from its link value or its default.
		refreshDataEntryPanel(insertState, editorPanel, null);
	}

	
	/** 
	 * Clears and refreshes the dataEntryPanel; uses the given data provider and physical table info to 
	 * display the row data in the given panel.<br>
	 * If row != null, its values are used to fill the fields. Otherwise default values are used.
	 */
	@VisibleForTesting
    void refreshDataEntryPanel(final InsertState insertState, final JPanel editorPanel, Map<String, Object> row) {
		// A fresh builder is made on each refresh and registered in InsertState first, so it is
		// tied to the Add button and message label before any field is built.
		StandardFieldUIBuilder builder = new StandardFieldUIBuilder();
        insertState.replaceBuilder(builder);
		builder.setShowIcons(true);
		
		// build table headers
		builder.buildHeading(
				NbBundle.getMessage(InsertRowAction.class, "LBL_Field"),
				NbBundle.getMessage(InsertRowAction.class, "LBL_Value"));
		
		List<DFField> fields = insertState.edp.getEntity().getFields().getItems();
		for (DFField f : fields) {
			Object value = null;
			
			// This entity's link field is matched by identity with the direction's source field.
			// For many-to-one, one-to-many and one-to-one alike it is prefilled with the parent
			// value; any other type leaves it null and ignores row data and defaults.
			if (insertState.dir != null && insertState.dir.getSrcField() == f) {
				switch (insertState.dir.getType()) {
				case MANY_TO_ONE:
					// insert a link to the peer ID
					value = insertState.peerID;
					break;
				case ONE_TO_MANY:
					// if building data for many table (current direction), put peerID
					value = insertState.peerID;
					break;
				case ONE_TO_ONE:
					value = insertState.peerID;
					break;
				}
			}
			else {
				// first fill the value from the Editable from row data, if it exists
				if (row != null) {
					// Row values are keyed by field ID.
					value = row.get(f.getId());
				}
				
				// if value is still null, get the default value for the field
				if (value == null) {
					value = f.getDefaultValue();
				}
			}

			
			// Looks for hideInNewRowDialog attribute that is set by Table Builder.  Default is 'false'.      
			Boolean hideField = (Boolean.valueOf((String)f.getXAttributes().get("hideInNewRowDialog")));
			
			// skip automatic or hidden fields unless they are required
			if (f.getRequired() != DFField.Required.TRUE && (f.getRequired() == DFField.Required.AUTO || hideField))
                continue;
			
            // Required fields are never skipped by the check above, even when automatic or hidden.
            // Without a relationship, or for fields outside it, a field is editable; a link field
            // is editable only when no value was found for it. Example: a many-to-one child with
            // peerID 42 shows its link field holding 42, read-only.
            if (insertState.dir == null)
                builder.buildField(f, value, true); // no relationship source
            else if (f != insertState.dir.getSrcField() && f != insertState.dir.getDestField()){
                builder.buildField(f, value, true); // field that is not in a relationship
            }else {
			    builder.buildField(f, value, (value == null));
			}
		}
		
		builder.updateInsertButton();
		
		// One BinaryDataSupport serves all fields. Every field, skipped ones included, gets it as
		// content provider together with a browse listener that writes the chosen file path or URL
		// into that field's text.
		BinaryDataSupport bds = new BinaryDataSupport();
		for (DFField f : fields) {
		    final DFField field = f;
		    builder.setReferencedContentProvider(field, bds);
            builder.setActionListener(field, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    BinaryDataSupport.FileURLChooser fileChooser = BinaryDataSupport.createFileURLChooser(new BinaryDataSupport.FileFilter());
                    BinaryDataSupport.ImagePreview imagePreview = BinaryDataSupport.createImagePreview(fileChooser.getFileChooser(), false);
                    fileChooser.setAccessory(imagePreview);
                    int retVal =
                        fileChooser.showOpenDialog(
                                WindowManager.getDefault().getMainWindow());
                    
                    if (retVal == JFileChooser.APPROVE_OPTION) {
                        // The chooser works either on files or on URLs: a file choice stores its
                        // path, and otherwise the URL string is stored.
                        if (fileChooser.isFileChooser()) {
                            if (fileChooser.getSelectedFile() != null) {
                                String name = fileChooser.getSelectedFile().getPath();
                                // insertState.builder is read at click time, so the text goes into
                                // whichever builder is current then.
                                insertState.builder.setFieldComponentTextValue(field, name);
                            }
                        }
                        else {
                            String url = fileChooser.getSelectedURLString();
                            insertState.builder.setFieldComponentTextValue(field, url);
                        }
                    }    
                }
            });
		}
		
		insertState.builder = builder;
		
		JComponent comp = builder.getComponent();

		// Replaces any previous editor and lays the panel out again.
		editorPanel.removeAll();
		editorPanel.add(comp, BorderLayout.CENTER);
		editorPanel.revalidate();
		editorPanel.repaint();
	}
	
	/**
	 * Called after fetching.
	 * 
	 * @return the main data primary key (can be null)
	 * 
	 */
	private Object retrieveAndRefresh(final InsertState insertState, final JPanel editorPanel) {
		// Empty text, an unconvertible ID and an unknown ID each set a message in the selector,
		// empty the editor panel and return null.
		String txt = insertState.controllerP.getObjectToFetch();
		if (txt == null || txt.length()==0) {
			insertState.controllerP.setFetchMessage(
					NbBundle.getMessage(InsertRowAction.class, "MSG_enterIdToView"),
					RowInsertModeSelectorPanel.MessageKind.MESSAGE);
			
			editorPanel.removeAll();
			editorPanel.revalidate();
			editorPanel.repaint();
			return null;
		}
		
		Comparable<?> id = null;
		try {
			id = (Comparable<?>) insertState.edp.getEntity().getIdField().getConvertor().convert(txt, null);
		} catch (Throwable t) {
			insertState.controllerP.setFetchMessage(NbBundle
					.getMessage(InsertRowAction.class, "MSG_invalidValue"),
					RowInsertModeSelectorPanel.MessageKind.ERROR);
			
			editorPanel.removeAll();
			editorPanel.revalidate();
			editorPanel.repaint();
			return null;
		}
		
		Map<Comparable<?>, Map<String, Object>> data = insertState.edp.getData(Collections.singletonList(id), DFEnvironmentRO.DEV_NULL);
		Map<String, Object> row = data.get(id);
		if (row == null) {
			insertState.controllerP.setFetchMessage(NbBundle.getMessage(InsertRowAction.class,
					"ERR_idNotFound", txt),
					RowInsertModeSelectorPanel.MessageKind.ERROR);

			editorPanel.removeAll();
			editorPanel.revalidate();
			editorPanel.repaint();
			return null;
		}
		
		// A blank message clears any earlier error from the selector.
		insertState.controllerP.setFetchMessage(" ", //NO18N
				RowInsertModeSelectorPanel.MessageKind.MESSAGE);

		// build a data entry panel with the required info and fill in the data found
		StandardFieldUIBuilder builder = new StandardFieldUIBuilder();
        // Unlike refreshDataEntryPanel, every field of the fetched row is shown read-only, and
        // hidden or automatic fields are not skipped.
        insertState.replaceBuilder(builder);
		builder.setShowIcons(true);
		
		// build table headers
		builder.buildHeading(
				NbBundle.getMessage(InsertRowAction.class, "LBL_Field"),
				NbBundle.getMessage(InsertRowAction.class, "LBL_Value"));
		
		List<DFField> fields = insertState.edp.getEntity().getFields().getItems();
		for (DFField f : fields) {
			Object value = row.get(f.getId());
			builder.buildField(f, value, false);
		}
		
		// put the built component into the editor panel
		JComponent newComp = builder.getComponent();
		editorPanel.removeAll();
		editorPanel.add(newComp, BorderLayout.CENTER);
		editorPanel.revalidate();
		editorPanel.repaint();
		
		return id;
	}
	
	/**
	 * Rebuilds the editor when the user switches mode: SELECT_ROW shows the row for the ID
	 * currently typed, or an empty panel, and NEW_ROW rebuilds the entry form with defaults and
	 * link values.
	 */
	class ModeActionListener implements ActionListener {
	    private final InsertState insertState;
		private final JPanel editorPanel;
		
		ModeActionListener(InsertState insertState, JPanel editorPanel) {
		    this.insertState = insertState;
			this.editorPanel = editorPanel;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			RowInsertModeSelectorPanel.Mode mode = insertState.controllerP.getMode();
	
			if (mode == RowInsertModeSelectorPanel.Mode.SELECT_ROW) {
				retrieveAndRefresh(insertState, editorPanel);
			}
			else if (mode == RowInsertModeSelectorPanel.Mode.NEW_ROW) {	
				refreshDataEntryPanel(insertState, editorPanel);
			}		
		}
	}
	
	/**
	 * Shows the row for the typed ID each time the fetch control fires, and keeps the returned ID,
	 * or null when the fetch failed.
	 */
	class FetchRowActionListener implements ActionListener {		
	    private final InsertState insertState;
		private final JPanel editorPanel;
		private Object lastSuccessfullyFetchedID;
		
		FetchRowActionListener(InsertState insertState, JPanel editorPanel) {
		    this.insertState = insertState;
			this.editorPanel = editorPanel;
		}
	
		@Override
		public void actionPerformed(ActionEvent e) {
			lastSuccessfullyFetchedID = retrieveAndRefresh(insertState, editorPanel);
		}
	}

	/**
	 * Per-dialog context handed to every listener and insert path; every member except builder is
	 * fixed once the dialog is built.
	 */
	@VisibleForTesting
	static class InsertState {
	    // instance members that are here for easiness of use
	    // these are constant in the context of the current insert operation
	    private final RowInsertModeSelectorPanel controllerP;
	    private final DFEntityDataProvider edp;
	    private final DFRelationship.Direction dir;
	    private final Comparable<?> peerID;
	    private final DFField myField, peerField;
	    private final JButton insertButton;
	    private final JLabel messageLabel;
	    
	    // builder is the only "state-holding" member; it is also the only one
	    // that can get replaced => thus we have replaceBuilder
	    private StandardFieldUIBuilder builder;
	    
	    InsertState(RowInsertModeSelectorPanel controllerP,
	            DFEntityDataProvider edp, DFRelationship.Direction dir, Comparable<?> peerID,
	            DFField myField, DFField peerField, JButton insertButton, JLabel messageLabel) {
	        this.controllerP = controllerP;
	        this.edp = edp;
	        this.dir = dir;
	        this.peerID = peerID;
	        this.myField = myField;
	        this.peerField = peerField;
	        this.insertButton = insertButton;
	        this.messageLabel = messageLabel;
	    }
	    
	    /**
	     * Each new builder must go through here so that it reports to this dialog's Add button and
	     * message label.
	     */
	    @VisibleForTesting
	    void replaceBuilder(StandardFieldUIBuilder builder) {
	        this.builder = builder;
	        builder.setInsertButton(insertButton);
	        builder.setMessageLabel(messageLabel);
	    }
	}
    
    /**
     * Selects which preference keys hold a remembered dialog size; each constant's name becomes
     * part of the key.
     */
    enum SizeType {
        // define all the types of dialogs for which we remember separate sizes
        STANDARD,
        MOLECULE,
        REACTION;
    }
}
