package com.im.ijc.core.api.actions;

import chemaxon.license.LicenseManager;
import chemaxon.sss.search.JChemSearchOptions;
import chemaxon.standardizer.Standardizer;
import chemaxon.struc.Molecule;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.ui.Dialogs;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFEntities;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.ui.markush.MarkushQueryEnumeratorTopComponent;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;

import org.openide.awt.Actions;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

/**
 * Creates the top component for enumerating Markush product structures from a
 * field that stores wildcard structures.
 */
public class MarkushEnumAction extends AbstractIJCWidgetCookieAction {

    /**
     * Needs the Markush Enumeration Plugin license. Opens the enumeration window for the structure
     * in the selected row. The query structure and search options are passed only when the last
     * executed query uses the structure field in exactly one simple term.
     */
    @Override
    protected void performAction(Node[] activatedNodes) {
        // Without the license a warning is shown and no window opens.
        if (!LicenseManager.isLicensed("Markush Enumeration Plugin")) {
            Dialogs.showWarning(
                    NbBundle.getMessage(MarkushEnumAction.class,
                            "MSG_no_markush_enum_license"));
            return;
        }

        // Get the DFVertexState that the selected node refers to
        DFResultSet.VertexState vs = findWidget(activatedNodes).getVertexState();
        DFEntity entity = vs.getVertex().getEntity();

        // Get a field on the vertex that should be a Markush product of
        // structures.
        DFField structField = null;
        // The first field, in the entity's field order, that has a structure capability is used.
        // Any later structure fields are ignored.
        for (DFField f : entity.getFields().getItems()) {
            DFFieldStructureCapability cap
                    = DIFUtilities.findCapability(f,
                            DFFieldStructureCapability.class);
            if (cap != null) {
                structField = f;

                break;
            }
        }

        // Get the id of the selected row
        int rowIndex = vs.getSelection().getMinSelectionIndex();
        // enableAccordingToCurrentSelection enables the action only for a single-row selection, so
        // the minimum selection index is that row.
        Comparable rowId = vs.getIdAt(rowIndex);

        // Get the field value of the selected row
        // which will be the structure of the Markush structure
        // Row returned is a Map of fieldID to field value.
        Map<String, Object> row = (Map) vs.getData(
                Collections.singletonList(rowId),
                DFEnvironmentRO.DEV_NULL).get(rowId);

        MarvinStructure struct = (MarvinStructure) row.get(structField.getId());

        // The Markush product of structures enumeration window currently
        // supports only a small subset of any queries. These are queries where
        // the Markush enabled structure field is simply compared (directly)
        // with another field or to a structure.
        //
        // If the structure field that stores Markush structures and the current
        // query is such a query then load the comparison structure in the
        // Markush enumeration window.

        // Find references to the Markush structure field in the query used to
        // select the current row.
        final DFResultSet resultSet = vs.getResultSet();
        List<DFTermExpression> expressionsWithField = DIFUtilities.findSimpleFieldUsagesInQuery(
                resultSet.getLastExecutedQuery(), structField);

        DFTermExpression fieldInQueryObj = null;
        MarvinStructure queryStruct = null;

        // With zero or several matching terms the window opens with a null query structure and
        // null search options.
        if (expressionsWithField.size() == 1) {
            // Is the logical expression against which the Markush structure 
            // is compared (vs. being referenced in a more complex logical expression)
            fieldInQueryObj = expressionsWithField.get(0);
            queryStruct = IJCCoreUtils.tryToGetStructureOperand(fieldInQueryObj, 
                    false);
        }

        // Filter the existing JChemSearchOptions (e.g. Substructure/Exact)
        // down to ones suitable for comparing molecules.
        Molecule queryStructure = null;
        JChemSearchOptions molSearchOpts = null;
        Molecule mol = struct.getNative();

        // The query structure and options are passed together or not at all. If the term has no
        // "jchemSearchOptions" entry, both stay null even when a structure operand was found.
        if (queryStruct != null) {
            JChemSearchOptions jchemOpts
                    = (JChemSearchOptions) fieldInQueryObj.getOptions().get(
                            "jchemSearchOptions");

            if (jchemOpts != null) {
                // A new options instance receives the term's options, so the window does not get
                // the term's own options object.
                molSearchOpts
                        = new JChemSearchOptions(2);
                jchemOpts.clonecopyOptions(molSearchOpts);
                queryStructure = queryStruct.getNative();
            }
        }

        // Instantiate the Markush enumeration window and display it to the 
        // user
        JChemEntityCapability cap = DIFUtilities.findCapability(entity, JChemEntityCapability.class);
        // Without a JChemEntityCapability, both the capability and the standardizer passed to the
        // window are null.
        Standardizer szr = (cap != null) ? cap.getStandardizer() : null;
        TopComponent tc = new MarkushQueryEnumeratorTopComponent(cap,
                mol, queryStructure, molSearchOpts, szr, entity.getSchema());
        tc.open();
        tc.requestActive();
    }

    /** 
     * This method will produce a toolbar presenter instance for every 
     * invocation of it. This is not a bug, however. The point is to produce 
     * instances that share the same action instance (i.e. this) but with
     * customized presentation (e.g. icon set). This is useful because then the
     * action's <CODE>performAction()</CODE> method is invoked regardless of
     * to which toolbar is the action presenter added to.
     */
    @Override
    public Component getToolbarPresenter() {
        // The one-element arrays let the anonymous button and the listener refer to each other.
        // pcl[0] is assigned before the button is returned, so it is set by the time addNotify can
        // run.
        final JButton[] button = new JButton[1];
        final PropertyChangeListener[] pcl = new PropertyChangeListener[1];

        // The listener is registered only while the button is in a displayable hierarchy. A
        // removed button therefore stays out of the action's listener list.
        button[0] = new JButton() {
            @Override
            public void addNotify() {
                super.addNotify();
                // react on isEnabled() property change of the action
                MarkushEnumAction.this.addPropertyChangeListener(pcl[0]);
            }

            @Override
            public void removeNotify() {
                super.removeNotify();
                // stop reacting on property changes of the action
                MarkushEnumAction.this.removePropertyChangeListener(pcl[0]);
            }
        };
        Actions.connect(button[0], new AbstractToolbarCookieAction.ToolBarAction(this));

        pcl[0] = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if ("enabled".equals(evt.getPropertyName())) {
                    // Only hide the button if the action is disabled rather than remove JButton.
                    // Maybe this should be a user settable option.
                    MarkushEnumAction action = (MarkushEnumAction) evt.getSource();
                    // The event source is this shared action instance, so every presenter button
                    // follows the same enabled state.
                    button[0].setVisible(action.isEnabled());
                }
            }
        };
        // Otherwise the initial state of the action picked from pcl is ignored.
        button[0].setVisible(isEnabled());

        return button[0];
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(MarkushEnumAction.class,
                "NAME_MarkushEnumAction");
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/MarkushEnum.png";
    }

    @Override
    protected boolean enableWhenNotBound() {
        return false;
    }

    @Override
    protected boolean enableWhenNoResultSet() {
        return false;
    }

    @Override
    protected boolean enableAccordingToCurrentSelection(IJCWidget widget) {
        // On top of the superclass checks, the action is enabled only when exactly one row is
        // selected and the entity is a Markush JChem entity.
        if (super.enableAccordingToCurrentSelection(widget)) {
            DFResultSet.VertexState vs
                    = widget.getVertexState();
            if ((vs != null) && vs.getSelection().isSingleRow()) {
                DFEntity entity = vs.getVertex().getEntity();
                return DFEntities.isMarkushJChemEntity(entity);
            }
        }
        return false;
    }
}
