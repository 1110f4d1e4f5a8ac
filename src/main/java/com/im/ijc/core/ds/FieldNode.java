/*
 * Presents one database field as a leaf node in the tree. The constructor looks up the field's
 * DBFieldCapability and registers the node in its own cookie set, adding a DFUserItemCookie for
 * user items. It also weakly attaches listeners to the field and to the capability's first column.
 * Those listeners and itemPropertyChanged only refresh the icon and display name. Whether that
 * first column is valid decides both the red HTML name and the shortened action menu, so
 * getHtmlDisplayName and getActions apply the same check.
 */
package com.im.ijc.core.ds;

import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFUserItem;
import com.im.df.api.friend.commons.DFFieldsUtils;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.actions.ConvertFieldTypeAction;
import com.im.ijc.core.api.actions.DeleteDFFieldSimpleAction;
import com.im.ijc.core.api.actions.GiveOwnershipAction;
import com.im.ijc.core.api.actions.NewIndexAction;
import com.im.ijc.core.api.actions.ShareAction;
import com.im.ijc.core.api.cookie.DFItemOperationProvider;
import com.im.ijc.core.api.cookie.DFUserItemCookie;
import com.im.ijc.core.api.cookie.FieldCookie;
import com.im.ijc.core.api.datatransfer.IJCDataTransferFlavors;
import com.im.ijc.core.datatransfer.DFItemTransferable;
import com.im.ijc.core.nodes.DFItemAbstractNode;

import java.awt.datatransfer.Transferable;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.Action;

import org.openide.actions.RenameAction;
import org.openide.nodes.Children;
import org.openide.nodes.CookieSet;
import org.openide.util.WeakListeners;
import org.openide.util.actions.SystemAction;

/**
 * Node for DFField instances.
 *
 */
public class FieldNode
        extends DFItemAbstractNode<DFField>
        implements FieldCookie, DFItemOperationProvider {

    /**
     * Null when the field has no DBFieldCapability; every use checks for null first, and only the
     * first entry of getColumns() is ever consulted.
     */
    private final DBFieldCapability dbfc;
    /** Held by the node and attached weakly, so the field does not keep the node alive. */
    private final PropertyChangeListener fieldListener;

    /**
     * Hands the entity's field container to the base node together with Children.LEAF, since a
     * field has no sub-nodes. The listeners are wrapped with WeakListeners, so the strong
     * references kept in dbfcTracker and fieldListener are what keep them registered; without
     * those fields they could be collected and refreshes would stop.
     */
    public FieldNode(final DFField field) {
        super(field, field.getEntity().getFields(), Children.LEAF);
        this.dbfc = DIFUtilities.findCapability(field,
                DBFieldCapability.class);
        if (this.dbfc != null) {
            // dbfcTracker is already set here because field initializers run after super returns
            // and before the rest of the constructor body.
            this.dbfc.getColumns().get(0)
                    .addPropertyChangeListener(
                    WeakListeners.propertyChange(this.dbfcTracker, this.dbfc));
        }
        final CookieSet cookies = getCookieSet();
        cookies.add(this);
        // The user-item cookie is added only when the field is also a DFUserItem, so a lookup for
        // DFUserItemCookie succeeds only on such fields.
        if (field instanceof DFUserItem) {
            cookies.add(new DFUserItemCookie<DFUserItem>() {

                @Override
                public DFUserItem getItem() {
                    return (DFUserItem) field;
                }
            });
        }

        fieldListener = new PropertyChangeListener() {
            /** propertyChangeListener.
             * @param evt as PropertyChangeEvent
             * */
            public void propertyChange(final PropertyChangeEvent evt) {
                final String pn = evt.getPropertyName();
                // A null property name means any property may have changed, so it is handled like
                // a change to sharing, owner or xAttributes, each of which can alter the icon and
                // the name.
                if (pn == null || "sharing".equals(pn) || "owner".equals(pn) //NOI18N
                        || "xAttributes".equals(pn)) {
                    fireIconChange();
                    fireDisplayNameChange(null, null);
                }
            }
        };
        field.addPropertyChangeListener(WeakListeners.propertyChange(fieldListener, field));
    }

    @Override
    public String getHtmlDisplayName() {
        // An invalid first column is flagged by wrapping the plain display name in red font
        // markup; otherwise the inherited HTML name is used.
        if (this.dbfc != null && !this.dbfc.getColumns().get(0).isColumnValid()) {
            return "<font color='#FF0000'>" + getDisplayName() + "</font>"; //NOI18N
        } else {
            return super.getHtmlDisplayName();
        }
    }

    @Override
    public String getDisplayName() {
        // The inherited name is passed through DFFieldsUtils to get its grouped form.
        return DFFieldsUtils.getGroupedName(getItem(), super.getDisplayName());
    }

    @Override
    public Action getAction(final String actionKey) {
        // Only the delete key is mapped; every other key yields null, meaning no action.
        if ("delete".equals(actionKey)) {
            return SystemAction.get(DeleteDFFieldSimpleAction.class);
        }
        return null;
    }

    @Override
    public Action[] getActions(final boolean context) {
        // With an invalid column the menu shrinks to delete alone; the null entries in the full
        // menu are separators.
        if (this.dbfc != null && !this.dbfc.getColumns().get(0).isColumnValid()) {
            return new Action[]{
                        SystemAction.get(DeleteDFFieldSimpleAction.class)
                    };
        } else {
            return new Action[]{
                        SystemAction.get(ConvertFieldTypeAction.class),
                        null,
                        SystemAction.get(RenameAction.class),
                        SystemAction.get(DeleteDFFieldSimpleAction.class),
                        null,
                        SystemAction.get(NewIndexAction.class),
                        SystemAction.get(ShareAction.class),
                        SystemAction.get(GiveOwnershipAction.class),};
        }
    }
    /** * Telling me new value of a property.
     * @param evt - property change information. upcall -- from item to node
     * */
    @Override
    public void itemPropertyChanged(final PropertyChangeEvent evt) {
        super.itemPropertyChanged(evt);

        final String pn = evt.getPropertyName();
        // Required-ness only affects the icon, so the name is not refreshed; a null name again
        // stands for any change.
        if (pn == null || "required".equals(pn)) { //NOI18N
            fireIconChange();
        }
    }

    @Override
    public boolean canCut() {
        return true;
    }

    @Override
    public Transferable drag() throws IOException {
        // Wraps the field with the field flavor, so only drop targets accepting FLAVOR_DF_FIELD
        // take it.
        return new DFItemTransferable(getItem(),
                IJCDataTransferFlavors.FLAVOR_DF_FIELD);
    }

    /**
     * PropertyChangeListener on DBFieldCapability.DBColumn. In case of valid changed refresh the node icon and title.
     */
    private final PropertyChangeListener dbfcTracker = new PropertyChangeListener() {
        /** propertyChangeListener.
         * @param evt as PropertyChangeEvent
         * */
        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            final String pn = evt.getPropertyName();
            // Same null-or-named filter as fieldListener, keyed on the column's columnValid
            // property, which drives both the red name and the action menu.
            if (pn == null || "columnValid".equals(pn)) { //NOI18N
                fireIconChange();
                fireDisplayNameChange(null, null);
            }
        }
    };
}
