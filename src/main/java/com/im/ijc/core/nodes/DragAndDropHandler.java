package com.im.ijc.core.nodes;

import com.im.commons.progress.BackgroundRunner;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.ddl.DFDataTrees;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;
import com.im.ijc.core.api.cookie.EntityCookie;

import java.awt.datatransfer.Transferable;
import java.io.IOException;

import javax.swing.SwingUtilities;

import org.openide.nodes.Node;
import org.openide.nodes.NodeTransfer;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.datatransfer.PasteType;

/**
 * Decides what a node dropped onto a schema folder does. An entity dropped onto the data trees
 * folder creates a data tree. A table without an entity dropped onto the entities folder is
 * promoted. Any other drop yields null, which refuses it.
 */
public class DragAndDropHandler {
    private final DFSchema schema;
    
    public DragAndDropHandler(DFSchema schema) {
        this.schema = schema;
    }
    
    /** Gets drag and drop type for the given drop target */
    public PasteType getDropType(Node target, Transferable t, int action, int index) {
        Node srcNode = NodeTransfer.node(t, 7);
        if (srcNode != null) {
            Lookup srcLkp = srcNode.getLookup();
            
            // Look for entity cookie (for creating a data tree)
            EntityCookie entCookie = srcLkp.lookup(EntityCookie.class);
            if (entCookie != null && isDataTreeContainer(target)) {
                // Create a new paste type for this
                return getCreateDataTreeDropType(entCookie.getItem());
            }
            
            // Look for a table not yet promoted to an entity
            SchemaTableNode schemaTableNode = srcLkp.lookup(SchemaTableNode.class);
            // Tables that already have an entity are refused.
            if (schemaTableNode != null && isEntityContainter(target) && schemaTableNode.getEntity()==null) {
                return promoteTable(schemaTableNode);
            }
            
        }
        // Cannot be dropped here
        return null;
    }

    /** Create a new data tree from the given entity */
    private PasteType getCreateDataTreeDropType(final DFEntity entity) {
        return new PasteType() {
            @Override
            public Transferable paste() throws IOException {
                // Creation runs in phase1InRequestProcessor of a runner built on the schema's
                // lockable, under the task name taken from the bundle.
                BackgroundRunner task = new UIBackgroundRunnerRW(schema.getLockable(), NbBundle.getMessage(DragAndDropHandler.class, "MSG_NewDataTreeTaskName"), false) { //NOI18N
                    @Override
                    public void phase1InRequestProcessor() {
                        // The new data tree takes the entity's name.
                        DFDataTrees.createDataTree(entity, entity.getName(), getEnvironment());
                    }
                };
                task.start();
                
                return null;
            }
        };
    }

    /** Is this the folder for data trees? */
    private boolean isDataTreeContainer(Node target) {
        SchemaEditorChildren.FolderType ft = target.getLookup().lookup(SchemaEditorChildren.FolderType.class);
        return ft != null && ft == SchemaEditorChildren.FolderType.DATA_TREES;
    }
    
    /** Is this the folder for entities? */
    private boolean isEntityContainter(Node target) {
        SchemaEditorChildren.FolderType ft = target.getLookup().lookup(SchemaEditorChildren.FolderType.class);
        return ft != null && ft == SchemaEditorChildren.FolderType.ENTITIES;
    }
    
    /** Promote table to entity */
    private PasteType promoteTable(final SchemaTableNode schemaTableNode) {
        return new PasteType() {
            @Override
            public Transferable paste() throws IOException {
                // Promotion is posted to the event dispatch thread, so it always runs after paste
                // has returned.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        schemaTableNode.promoteToEntity();
                    }
                });
                return null;
            }
        };
    }
    
    
}
