/*
 * Builds a settings tree for one schema: a root node whose leaf children each stand for one
 * `PropType` value. Each leaf supplies the editor pane for its page. It creates that pane
 * reflectively from the type's customizer class and binds it to the schema. The security page is
 * the exception: it shows a message label instead when the schema lacks the admin login
 * capability. Both node kinds return an empty action list. `getChildNode` finds a leaf by its
 * type.
 */
package com.im.ijc.core.nodes.schemaprops;

import com.im.commons.ui.beans.DFCustomizer;
import com.im.commons.ui.spi.ChildrenKeys;
import com.im.df.api.capabilities.IJCUserLoginServiceAdmin;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;

import java.awt.Component;
import java.awt.Image;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JLabel;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;

/**
 * This node displays the property pages of the schema, one child node per
 * {@link PropType}.
 */
public final class SchemaPropsRootNode extends AbstractNode {

    private static final Logger LOG = Logger.getLogger(SchemaPropsRootNode.class.getName());

    private SchemaPropsRootNode(Children children) {
        super(children);
    }

    /**
     * The constructor is private, so this factory is the only way to get a root node. The children
     * are keyed lazily and see the schema only through `SchemaPropsRootChildren`.
     */
    public static Node newInstance(DFSchema sch) {
        return new SchemaPropsRootNode(
                new SchemaPropsRootChildren(sch));
    }

    /**
     * Asks for the complete child list (`getNodes(true)`) and scans it for the leaf whose type
     * matches. The cast is sound because `createNodes` only ever produces `PropNode` instances.
     * Returns null when no child carries the given type.
     */
    public Node getChildNode(PropType type) {
        for (Node node : getChildren().getNodes(true)) {
            PropNode propNode = (PropNode) node;
            if (propNode.getPropType() == type) {
                return node;
            }
        }
        return null;
    }

    private static class SchemaPropsRootChildren extends ChildrenKeys<PropType> {

        /**
         * The same schema instance is handed to every `PropNode` and from there to every
         * customizer.
         */
        private final DFSchema schema;

        SchemaPropsRootChildren(DFSchema schema) {
            this.schema = schema;
        }

        @Override
        protected void addNotify() {
            // Keys are set when the children are first needed. There is one key per enum constant,
            // in declaration order, so the pages appear from SECURITY down to VIEWS_CONFIGURATION.
            setKeysInEDT(PropType.values());
        }

        @Override
        protected Node[] createNodes(PropType t) {
            return new Node[]{new PropNode(t, schema)};
        }
    }

    @Override
    public Action[] getActions(boolean context) {
        // An empty array gives the root node no context-menu actions.
        return new Action[0];
    }



    /**
     * Marker cookie with a private constructor, so only `PropNode` instances here can carry it. A
     * cookie lookup on a node thus tells whether it is one of these settings pages.
     */
    public static final class PropCookie implements Cookie {

        private PropCookie() {
        }
    }

    private static final class PropNode extends AbstractNode {

        private final PropType propType;
        private final DFSchema schema;

        private PropNode(PropType propType, DFSchema schema) {
            super(Children.LEAF);
            this.propType = propType;
            this.schema = schema;
            getCookieSet().add(new PropCookie());

        }

        @Override
        public String getDisplayName() {
            return propType.getDisplayName();
        }

        /**
         * The security page needs the `IJCUserLoginServiceAdmin` capability. Without it the user
         * sees a centered explanatory label instead of a customizer.
         */
        @Override
        public Component getCustomizer() {
            try {
                if (propType == PropType.SECURITY && DIFUtilities.findCapability(schema, IJCUserLoginServiceAdmin.class) == null) {
                    JLabel label = new JLabel(getMessage("SchemaPropsRootNode.msg.missingSecurityRights"));
                    label.setHorizontalAlignment(JLabel.CENTER);
                    return label;
                }
                // Reflective creation requires a no-argument constructor on the customizer class.
                // The result is cast both to `DFCustomizer`, to bind the schema, and to
                // `Component`, to display it. `setObject` runs before the pane is returned, so
                // callers always get a bound editor.
                DFCustomizer customizer = (DFCustomizer) propType.getCustomizerClass().newInstance();
                customizer.setObject(schema);
                return (Component) customizer;
            } catch (InstantiationException | IllegalAccessException ex) {
                // If reflective creation fails, the error is logged at INFO and an empty label is
                // returned, so the caller still receives a component.
                LOG.log(Level.INFO, null, ex);
                return new JLabel("");
            }
        }

        @Override
        public Image getIcon(int type) {
            // Each type maps to a fixed icon resource. Any type not listed falls back to the
            // default node icon.
            switch (propType) {
                case MANAGE_DB_SCHEMA:
                    return ImageUtilities.loadImage("com/im/ijc/core/resources/nodes/scht-database-schemas.png"); // NOI18N
                case JCHEM_PROP_TABLE:
                    return ImageUtilities.loadImage("com/im/ijc/core/resources/nodes/scht-jchem-property-tables.png"); // NOI18N
                case SECURITY:
                    return ImageUtilities.loadImage("com/im/ijc/core/resources/nodes/security.png"); // NOI18N
                case SCHEMA_PROPS:
                    return ImageUtilities.loadImage("com/im/ijc/core/resources/nodes/scht-connection.png"); // NOI18N
                case EXTRA_PROP:
                    return ImageUtilities.loadImage("com/im/ijc/core/resources/nodes/scht-misc-settings.png"); // NOI18N
                case QUERY_STRUCTURE_STANDARDIZERS:
                    return ImageUtilities.loadImage("com/im/ijc/core/resources/nodes/scht-query-struct-standardizers.png"); // NOI18N
                case VIEWS_CONFIGURATION:
                    return ImageUtilities.loadImage("com/im/ijc/core/resources/print.png"); // NOI18N
                default:
                    return super.getIcon(type);

            }
        }

        public PropType getPropType() {
            return propType;
        }

        @Override
        public Action[] getActions(boolean context) {
            return new Action[0];
        }
    }

    /**
     * Each constant pairs a localized page title with the customizer class whose instance edits
     * that page. The titles are resolved from the bundle once, when the enum is initialized.
     */
    public enum PropType {

        SECURITY(getMessage("SchemaPropsRootNode.lbl.securityConf"), SecurityConfigurationCustomizer.class),
        SCHEMA_PROPS(getMessage("SchemaPropsRootNode.lbl.schemaSettings"), SchemaSettingsCustomizer.class),
        JCHEM_PROP_TABLE(getMessage("SchemaPropsRootNode.lbl.jchemProps"), JChemPropsTableCustomizer.class),
        MANAGE_DB_SCHEMA(getMessage("SchemaPropsRootNode.lbl.dbSchema"), ManageDBSchemasCustomizer.class),
        EXTRA_PROP(getMessage("SchemaPropsRootNode.lbl.extraProps"), ExtraPropsCustomizer.class),
        QUERY_STRUCTURE_STANDARDIZERS(getMessage("SchemaPropsRootNode.lbl.queryStructureStandardizers"), QueryStructureStandardizerCustomizer.class),
        VIEWS_CONFIGURATION(getMessage("SchemaPropsRootNode.lbl.viewsConfiguration"), ViewsCustomizer.class);

        private final String displayName;
        private final Class<? extends DFCustomizer> customizerClass;

        PropType(String displayName, Class<? extends DFCustomizer> customizerClass) {
            this.displayName = displayName;
            this.customizerClass = customizerClass;
        }

        /**
         * The return type is `Class<?>`, so `newInstance` yields `Object`; this is why
         * `getCustomizer` casts its result.
         */
        private Class<?> getCustomizerClass() {
            return customizerClass;
        }

        private String getDisplayName() {
            return displayName;
        }
    }

    /**
     * The enum constants call this during their own initialization. It works because the method
     * reads no static state of the outer class.
     */
    private static String getMessage(String key) {
        return NbBundle.getMessage(SchemaPropsRootNode.class, key);
    }

}
