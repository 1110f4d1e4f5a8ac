/*
 * Works out which schema entities are reachable from a selection of data trees, by walking each
 * tree's vertex graph from its root. It finds those also reachable from the schema's other data
 * trees and deletes the selected trees through a schema-locked background runner. When database
 * artifacts are removed as well, it also deletes the entities used only by the selection and the
 * relationships touching them. The list must be non-empty, and the schema is looked up from its
 * first tree only.
 */
package com.im.ijc.core.api.util;

import com.im.commons.progress.BackgroundRunner;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.util.DIFUtilities;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.openide.util.NbBundle;

public final class UsedEntitiesUtils {
	
    private List<DFDataTree> dataTrees;

    public UsedEntitiesUtils(List<DFDataTree> dataTrees) {
        this.dataTrees = dataTrees;
    }

    /**
     * Returns entities used in selected data trees
     */
    public Set<DFEntity> getAvailableEnties() {
        // A set removes repeats, so an entity reached from several vertices or trees is counted
        // once.
        Set<DFEntity> ents = new HashSet<DFEntity>();
        for (DFDataTree dataTree : dataTrees) {
            addEnts(ents, dataTree.getRootVertex());
        }
        return ents;
    }

    /**
     * Returns entities shared between selected data trees and
     * entities used by all the rest of data trees (in schema)
     */
    public Set<DFEntity> getSharedEntities() {
        // Example: the selection reaches {E1, E2, E3} and an unselected tree reaches {E2, E4};
        // intersecting gives {E2}, and the union over all unselected trees is the result.
        Set<DFEntity> availableEnts = getAvailableEnties();
        Set<DFEntity> sharedEnts = new HashSet<DFEntity>();
        // An empty list throws IndexOutOfBoundsException here.
        DFSchema schema = DFSchemas.find(dataTrees.get(0));
        for (DFDataTree dFDataTree : schema.getDataTrees().getItems()) {
            if (!dataTrees.contains(dFDataTree)) {
                // Each unselected tree is walked separately, and its fresh set is trimmed to the
                // selection's entities before merging.
                Set<DFEntity> ents = new UsedEntitiesUtils(Collections.singletonList(dFDataTree)).getAvailableEnties();
                ents.retainAll(availableEnts);
                sharedEnts.addAll(ents);
            }
        }
        return sharedEnts;
    }

    /**
     * Delete selected data trees excluding entities used by other data trees (in schema)
     * @param removeDbArtifacts whether database artifacts are removed too; only then are the non-shared entities and their relationships deleted
     * @return the started background runner
     */
    public BackgroundRunner deleteDataTreeWithNonSharedEntities(final boolean removeDbArtifacts) {
        // The non-shared entities are computed before the runner starts; with the example above,
        // availEnts becomes {E1, E3}.
        Set<DFEntity> sharedEntities = getSharedEntities();
        final Set<DFEntity> availEnts = getAvailableEnties();
        availEnts.removeAll(sharedEntities);
        final DFSchema schema = DFSchemas.find(dataTrees.get(0));
        // The runner holds the schema's lock, and its progress title uses the first tree's name.
        UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(DIFUtilities.getLockable(schema),
                NbBundle.getMessage(UsedEntitiesUtils.class, "PROGRESS_Delete", dataTrees.get(0).getName()), false) {
            public void phase1InRequestProcessor() {
                // Trees are removed before any entity so that none of the selected trees still
                // refers to an entity being deleted.
                for (DFDataTree dataTree : UsedEntitiesUtils.this.dataTrees) {
                    schema.getDataTrees().remove(dataTree,
                            removeDbArtifacts,
                            getEnvironment());
                }
                if (removeDbArtifacts) {
                    for (DFEntity ent : availEnts) {
                        //remove relationships
                        for (DFRelationship rel : schema.getRelationships().getItems()) {
                            // Relationships are matched by identity of the entity owning either
                            // the source or the destination field of the forward direction, and
                            // are removed before that entity.
                            if (rel.getForward().getDestField().getEntity() == ent 
                                    || rel.getForward().getSrcField().getEntity() == ent) {
                                schema.getRelationships().remove(rel, removeDbArtifacts, getEnvironment());
                            }
                        }
                        schema.getEntities().remove(ent, removeDbArtifacts, getEnvironment());
                    }
                }
            }
        };
        runner.start();
        return runner;
    }

    /**
     * Adds the vertex's entity and then recurses into the destination of every edge, a depth-first
     * walk of the whole tree.
     */
    private void addEnts(Set<DFEntity> ents, DFDataTree.Vertex vertex) {
        ents.add(vertex.getEntity());
        for (DFDataTree.Edge e : vertex.getEdges()) {
            addEnts(ents, e.getDestination());
        }
    }
}
