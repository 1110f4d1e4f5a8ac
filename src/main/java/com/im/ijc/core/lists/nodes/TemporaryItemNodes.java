/*
 * Builds the tree nodes that show temporary lists and queries, one node per item bean. Each node
 * listens to its bean, so a rename on either side reaches the other, and a change to the name or
 * to the values redraws the display name. The node's cookie set holds the node itself, an optional
 * vertex-state cookie, a name updater and a list or query cookie; a cookie lookup that misses here
 * goes on to the parent node. The display name is built from the hit count, the time since the
 * node was made, and the escaped item name. TempList allows fewer operations and shows another
 * menu when its list is a cherry-picking list.
 */
package com.im.ijc.core.lists.nodes;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.friend.security.AccessControls;
import com.im.ijc.core.api.cookie.DFItemOperationProvider;
import com.im.ijc.core.api.cookie.TemporaryListCookie;
import com.im.ijc.core.api.cookie.TemporaryQueryCookie;
import com.im.ijc.core.api.cookie.UpdateNameCookie;
import com.im.ijc.core.api.lists.AbstractTemporaryItem;
import com.im.ijc.core.api.lists.TemporaryList;
import com.im.ijc.core.api.lists.TemporaryListsAndQueries;
import com.im.ijc.core.api.lists.TemporaryListsContainer;
import com.im.ijc.core.api.lists.TemporaryQuery;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.datatransfer.DatatransferSupport;
import com.im.ijc.core.lists.actions.AddListToRSAction;
import com.im.ijc.core.lists.actions.ApplyQueryOrListAction;
import com.im.ijc.core.lists.actions.CherryPickingClearAction;
import com.im.ijc.core.lists.actions.CherryPickingExecuteAction;
import com.im.ijc.core.lists.actions.CherryPickingSaveAction;
import com.im.ijc.core.lists.actions.ConvertListAction;
import com.im.ijc.core.lists.actions.DeleteListOrQueryAction;
import com.im.ijc.core.lists.actions.EditListAction;
import com.im.ijc.core.lists.actions.ExportListAction;
import com.im.ijc.core.lists.actions.MakeItemPermanentAction;
import com.im.ijc.core.lists.actions.RemoveListFromRSAction;
import com.im.ijc.core.lists.actions.ValidateListAction;

import java.awt.datatransfer.Transferable;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.Action;

import org.openide.actions.CopyAction;
import org.openide.actions.CutAction;
import org.openide.actions.RenameAction;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;

/**
 * Base class for temporary lists and queries nodes.
 */
public abstract class TemporaryItemNodes<T extends AbstractTemporaryItem> extends AbstractNode
        implements PropertyChangeListener, DFItemOperationProvider {

    /** The time this node was created. */
    private final Date createdAt;
    /** The {@link AbstractTemporaryItem}-bean this node represents. */
    private T item;

    /**
     * Constructor
     *
     * @param item The {@link AbstractTemporaryItem}-bean this node represents.
     * @param rs Used to initialize the {@link DFResultSet.VertexState} cookie. If this value
     *          is <code>null</code> nothing has been added.
     */
    @SuppressWarnings({"LeakingThisInConstructor", "OverridableMethodCallInConstructor"})
    TemporaryItemNodes(T item, DFResultSet rs) {
        super(Children.LEAF);
        this.item = item;
        // Registering here is what lets later renames or value changes made on the bean reach
        // propertyChange.
        item.addPropertyChangeListener(this);

        // The node adds itself, so a lookup for DFItemOperationProvider finds this node.
        getCookieSet().add(this);
        // With no result set there is no vertex-state cookie of its own, so getCookie asks the
        // parent for one.
        if (rs != null) {
            getCookieSet().add(new VertexStateCookieImpl(rs));
        }
        getCookieSet().add(new UpdateNameImpl());

        // The age shown in the display name counts from when this node was built, not from when
        // the item was made; a rebuilt node starts again at zero.
        createdAt = Calendar.getInstance().getTime();
        // super.setName sets only the node name; the overridden setName would also write the name
        // back into the bean.
        super.setName(item.getName());
    }

    /**
     * Returns the {@link AbstractTemporaryItem}-bean this node represents.
     *
     * @return the {@link AbstractTemporaryItem}-bean this node represents.
     */
    protected T getItem() {
        return item;
    }

    @Override
    public boolean canRename() {
        // Always renameable
        return true;
    }

    @Override
    public Action getPreferredAction() {
        // 'Apply' is always the default action
        return SystemAction.get(ApplyQueryOrListAction.class);
    }

    @Override
    public void setName(String s) {
        // The node name is set before the bean's, so the event the bean fires back finds equal
        // names in propertyChange and skips a second set, while still firing the change events.
        super.setName(s);
        item.setName(s);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("name".equals(evt.getPropertyName())) {
            String s = (String) evt.getNewValue();
            // Check if the names are the same
            if (!getName().equals(s)) {
                super.setName(s);
            }
            fireNameChange((String) evt.getOldValue(), (String) evt.getNewValue());
            // The HTML display name contains the name, so listeners are told it is stale; the null
            // arguments only make them ask for it again.
            fireDisplayNameChange(null, null);
        }

        // For a list, the hit count in the display name is the number of values, so a "values"
        // change must also redraw it.
        if ("values".equals(evt.getPropertyName())) {
            fireDisplayNameChange(null, null);
        }
    }

    @Override
    public <T extends Cookie> T getCookie(Class<T> type) {
        // Cookies of this node win; on a miss the lookup is handed to the parent, which may hand
        // it on to its own parent in turn. A node with no parent returns null.
        T cake = super.getCookie(type);
        if (cake != null) {
            return cake;
        }

        Node parentNode = getParentNode();
        return parentNode != null ? (T) getParentNode().getCookie(type) : null;
    }

    @Override
    public Action getAction(String s) {
        // Only the "delete" key maps to an action; every other key gives null.
        if ("delete".equals(s)) {
            return SystemAction.get(DeleteListOrQueryAction.class);
        }
        return null;
    }

    /**
     * Reached through the UpdateNameImpl cookie, so outside code can force a redraw without a
     * property change on the bean.
     */
    private void updateName() {
        fireDisplayNameChange(null, null);
    }

    /**
     * Returns a formated string showing how long the node exists.
     *
     * @return String telling humans how long the node exists.
     */
    protected String getCreatedBefore() {
        Date now = Calendar.getInstance().getTime();
        return getTimeDifferencAsHappendBefore(createdAt, now);
    }

    /**
     * Returns a formated string showing the time difference between two given
     * dates in a human-readable representation, in minutes, hours or days.
     *
     * @param start The start time.
     * @param end The end time.
     * @return String Returns the <code>start</code> date happened before <code>end</code>.
     */
    protected static final String getTimeDifferencAsHappendBefore(Date start, Date end) {
        // A worked case: a diff of 3,720,000 ms (62 minutes) gives diffMinutes 62 % 60 = 2,
        // diffHours 1 and diffDays 0, so the hour branch reports 1; the two leftover minutes are
        // dropped.
        long diff = end.getTime() - start.getTime();
        StringBuilder result = new StringBuilder();

        // Minutes are taken modulo 60 and hours modulo 24, so each field holds only its part of
        // the span, and only the largest non-zero unit is shown.
        long diffMinutes = (diff / (60 * 1000)) % 60;
        long diffHours = (diff / (60 * 60 * 1000)) % 24;
        // 24 * 60 * 60 * 1000 is 86,400,000, which fits in an int before the long division.
        long diffDays = (diff / (24 * 60 * 60 * 1000));
        // Less than one whole minute leaves all three fields at zero, which gives the "now"
        // message.
        if (diffMinutes == 0 && diffHours == 0 && diffDays == 0) {
            result.append(NbBundle.getMessage(TemporaryItemNodes.class, "TIME_HappendBeforeNow"));
        } else if (diffHours == 0 && diffDays == 0) {
            result.append(NbBundle.getMessage(TemporaryItemNodes.class, "TIME_HappendBeforeMinute", diffMinutes));
        } else if (diffDays == 0) {
            result.append(NbBundle.getMessage(TemporaryItemNodes.class, "TIME_HappendBeforeHour", diffHours));
        } else {
            result.append(NbBundle.getMessage(TemporaryItemNodes.class, "TIME_HappendBeforeDay", diffDays));
        }
        return result.toString();
    }

    /**
     * Creates the display name for temporary query's and lists.
     *
     * @param name The name this item shall show as representative.
     * @param createdBefore The node's age in a human-readable format.
     * @param hits The number of hits, or -1 if unknown.
     * @return the HTML display name.
     */
    private static String createHtmlDisplayName(String name, String createdBefore, int hits) {
        StringBuilder result = new StringBuilder();

        // A hit count of -1 is shown as the localized "unknown" label and not as a number.
        String hitsStr = (hits == -1)
                ? NbBundle.getMessage(TemporaryItemNodes.class, "LBL_UnkownHits")
                : Integer.toString(hits);
        result.append(NbBundle.getMessage(TemporaryItemNodes.class, "NODE_HtmlHits", hitsStr));
        result.append(NbBundle.getMessage(TemporaryItemNodes.class, "NODE_HtmlSeparator"));
        result.append(NbBundle.getMessage(TemporaryItemNodes.class, "NODE_HtmlCreated", createdBefore));
        result.append(NbBundle.getMessage(TemporaryItemNodes.class, "NODE_HtmlSeparator"));
        // Only the name is escaped for HTML; the other parts come from the resource bundle and are
        // used as they are.
        result.append(NbBundle.getMessage(TemporaryItemNodes.class, "NODE_HtmlName",
                IJCCoreUtils.formatStringForHtmlOutput(name)));
        // The joined hits, age and name are passed into the NODE_HtmlTags template, which wraps
        // the whole string.
        return NbBundle.getMessage(TemporaryItemNodes.class, "NODE_HtmlTags", result.toString());
    }

    /**
     * A node for {@link TemporaryList}s.
     */
    static final class TempList extends TemporaryItemNodes<TemporaryList> {

        /**
         * Constructor. Creates the node for a list.
         *
         * @param list The list to show a node for.
         * @param rs Used to initialize the {@link DFResultSet.VertexState} cookie.
         */
        @SuppressWarnings({"LeakingThisInConstructor", "OverridableMethodCallInConstructor"})
        public TempList(TemporaryList list, DFResultSet rs) {
            super(list, rs);
            // The icon is chosen once, from the cherry-picking flag at construction time.
            if (list.isCherryPicking()) {
                setIconBaseWithExtension("com/im/ijc/core/resources/nodes/listCherryPicking.png");
            } else {
                setIconBaseWithExtension("com/im/ijc/core/resources/nodes/listTemporary.png");
            }
            // The list cookie is added after super returns, so getCookie() below can find it by
            // its implementation class.
            getCookieSet().add(new TemporaryListCookieImpl(list));
        }

        @Override
        public String getHtmlDisplayName() {
            TemporaryList list = getItem();
            // For a list, the hit count is the size of its value list.
            return createHtmlDisplayName(list.getName(), getCreatedBefore(), list.getValues().size());
        }

        @Override
        public Transferable clipboardCopy() throws IOException {
            // Copying needs permission to export data from the schema of the list's entity;
            // without it, copying fails with an IOException.
            if (canCopy()) {
                // Copy passes true and cut passes false to the same transfer factory.
                return DatatransferSupport.createTransferable(getCookie(), true);
            } else {
                throw new IOException("Copy operation is not allowed.");
            }
        }

        @Override
        public Transferable clipboardCut() throws IOException {
            if (canCut()) {
                return DatatransferSupport.createTransferable(getCookie(), false);
            } else {
                throw new IOException("Cut operation is not allowed.");
            }
        }

        @Override
        public void destroy() throws IOException {
            if (!canDestroy()) {
                throw new IOException("Destroy operation is not allowed.");
            }
            // The container is found by the list's entity, and the list is removed from it.
            TemporaryListsContainer container = TemporaryListsAndQueries.getListsFor(getCookie().getEntity());
            container.removeItem(getCookie().getList());
        }

        @Override
        public boolean canDestroy() {
            // Must not delete cherry picking list by hand!
            return !getItem().isCherryPicking();
        }

        @Override
        public boolean canRename() {
            // Must not rename cherry picking list by hand!
            return !getItem().isCherryPicking();
        }

        @Override
        public boolean canCopy() {
            return AccessControls.canExportData(DFSchemas.find(getItem().getEntity()));
        }

        @Override
        public boolean canCut() {
            // Cutting needs both a list that is not cherry-picking and export permission, while
            // copying needs only export permission.
            return !getItem().isCherryPicking() && AccessControls.canExportData(DFSchemas.find(getItem().getEntity()));
        }

        /**
         * This overload takes no arguments and returns the typed list cookie; it is separate from
         * getCookie(Class).
         */
        protected TemporaryListCookie getCookie() {
            return getCookieSet().getCookie(TemporaryListCookieImpl.class);
        }

        @Override
        public Action[] getActions(boolean b) {

            List<Action> menu = new ArrayList<Action>();
            // A null entry in the action array is drawn as a menu separator. A cherry-picking list
            // gets execute, save and clear in place of apply.
            if (getItem().isCherryPicking()) {
                menu.add(SystemAction.get(CherryPickingExecuteAction.class));
                menu.add(SystemAction.get(CherryPickingSaveAction.class));
                menu.add(SystemAction.get(CherryPickingClearAction.class));
                menu.add(null);
            } else {
                menu.add(SystemAction.get(ApplyQueryOrListAction.class));
            }
            menu.add(SystemAction.get(AddListToRSAction.class));
            menu.add(SystemAction.get(RemoveListFromRSAction.class));
            menu.add(null);
            menu.add(SystemAction.get(EditListAction.class));
            menu.add(SystemAction.get(ValidateListAction.class));
            menu.add(null);
            menu.add(SystemAction.get(ConvertListAction.class));
            menu.add(SystemAction.get(ExportListAction.class));
            menu.add(null);
            // A cherry-picking list ends the menu with Copy only, with no permanent, cut, delete
            // or rename entries; this matches canDestroy, canRename and canCut.
            if (getItem().isCherryPicking()) {
                menu.add(SystemAction.get(CopyAction.class));
            } else {
                menu.add(SystemAction.get(MakeItemPermanentAction.class));
                menu.add(null);
                menu.add(SystemAction.get(CutAction.class));
                menu.add(SystemAction.get(CopyAction.class));
                menu.add(null);
                menu.add(SystemAction.get(DeleteListOrQueryAction.class));
                menu.add(SystemAction.get(RenameAction.class));
            }
            return menu.toArray(new Action[menu.size()]);
        }
    }
    /**
     * A {@link TemporaryListCookie} implementation that works together with
     * {@link TempList}.
     */
    private static class TemporaryListCookieImpl implements TemporaryListCookie {

        /**
         * Every getter reads through to this list on each call, so the cookie always reflects the
         * list's current name, entity and values.
         */
        private TemporaryList list;

        TemporaryListCookieImpl(TemporaryList temporaryList) {
            this.list = temporaryList;
        }

        @Override
        public TemporaryList getList() {
            return list;
        }

        @Override
        public String getName() {
            return list.getName();
        }

        @Override
        public DFEntity getEntity() {
            return list.getEntity();
        }

        @Override
        public List getValues() {
            return list.getValues();
        }

        @Override
        public DFField getField() {
            // The field reported is the entity's id field, so the list's values are read as ids of
            // that entity.
            return list.getEntity().getIdField();
        }
    }

    /**
     * A node for {@link TemporaryQuery}s.
     */
    static class TempQuery extends TemporaryItemNodes<TemporaryQuery> {

        /**
         * Constructor. Creates the node for a query.
         *
         * @param query The query to show a node for.
         * @param rs Used to initialize the {@link DFResultSet.VertexState} cookie.
         */
        @SuppressWarnings({"LeakingThisInConstructor", "OverridableMethodCallInConstructor"})
        public TempQuery(TemporaryQuery query, DFResultSet rs) {
            super(query, rs);
            setIconBaseWithExtension("com/im/ijc/core/resources/nodes/queryTemporary.png");
            getCookieSet().add(new TemporaryQueryCookieImpl(query));
        }

        @Override
        public String getHtmlDisplayName() {
            TemporaryQuery query = getItem();
            return createHtmlDisplayName(query.getName(), getCreatedBefore(), query.getHits());
        }

        @Override
        public String getShortDescription() {
            // The tooltip is the text form of the query expression.
            return getItem().getExpression().toString();
        }

        @Override
        public Transferable clipboardCopy() throws IOException {
            // Unlike TempList, a query can be copied or cut with no permission check.
            return DatatransferSupport.createTransferable(getCookie(), true);
        }

        @Override
        public Transferable clipboardCut() throws IOException {
            return DatatransferSupport.createTransferable(getCookie(), false);
        }

        @Override
        public boolean canCut() {
            return true;
        }

        protected TemporaryQueryCookie getCookie() {
            return getCookieSet().getCookie(TemporaryQueryCookieImpl.class);
        }

        @Override
        public Action[] getActions(boolean b) {
            // The query menu is fixed; it does not depend on any state of the query.
            return new Action[]{SystemAction.get(ApplyQueryOrListAction.class), null,
                        SystemAction.get(MakeItemPermanentAction.class), null,
                        SystemAction.get(DeleteListOrQueryAction.class),
                        SystemAction.get(RenameAction.class)};
        }
    }

    /**
     * A {@link TemporaryQueryCookie} implementation that works together with
     * {@link TempQuery}.
     */
    private static class TemporaryQueryCookieImpl implements TemporaryQueryCookie {

        /**
         * Each getter reads through to this query on each call.
         */
        private TemporaryQuery query;

        public TemporaryQueryCookieImpl(TemporaryQuery query) {
            this.query = query;
        }

        @Override
        public TemporaryQuery getQuery() {
            return query;
        }

        @Override
        public String getName() {
            return query.getName();
        }

        @Override
        public DFDataTree getDataTree() {
            return query.getDataTree();
        }

        @Override
        public DFTermExpression getExpression() {
            return query.getExpression();
        }
    }

    /**
     * A non-static inner class, so it can call updateName on the node that owns it.
     */
    private class UpdateNameImpl implements UpdateNameCookie {

        @Override
        public void updateName() {
            TemporaryItemNodes.this.updateName();
        }
    }
}
