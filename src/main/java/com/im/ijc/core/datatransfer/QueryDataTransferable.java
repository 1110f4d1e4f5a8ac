/*
 * Wraps a query so that it can be placed on a clipboard or dragged under a single query-data
 * flavor. At construction, the query's name, data tree and expression are copied into a private
 * transfer object, which getTransferData hands out and a paste reads. Depending on the constructor
 * flag, that object also keeps a weak reference to the source cookie. pasteCompleted then removes
 * that source query once a paste has used the data.
 */
package com.im.ijc.core.datatransfer;

import com.google.common.collect.ImmutableList;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.GenericQueryCookie;
import com.im.ijc.core.api.cookie.PermanentQueryCookie;
import com.im.ijc.core.api.cookie.TemporaryQueryCookie;
import com.im.ijc.core.api.datatransfer.IJCDataTransferFlavors;
import com.im.ijc.core.api.datatransfer.QueryDataTransferObject;
import com.im.ijc.core.api.lists.TemporaryListsAndQueries;
import com.im.ijc.core.api.lists.TemporaryQuery;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collection;

import org.openide.util.NbBundle;

/**
 * An implementation of Transferable that contains the necessary metadata to create a
 * TemporaryQuery
 *
 */
public class QueryDataTransferable implements Transferable {

    /**
     * Built once per transferable, so every getTransferData call returns this same object.
     */
    private final QueryDataTransferObject queryDataTransferObj;

    QueryDataTransferable(GenericQueryCookie cake, boolean copyOrCut) {
        this.queryDataTransferObj = new QueryDataTransferObjectImpl(cake, copyOrCut);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{IJCDataTransferFlavors.FLAVOR_QUERY_DATA};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Matches only the exact flavor instance, by reference.
        return flavor == IJCDataTransferFlavors.FLAVOR_QUERY_DATA;
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException,
                                                            IOException {
        // The flavor argument is not examined; whatever flavor is asked for, the same object comes
        // back.
        return queryDataTransferObj;
    }

    private static class QueryDataTransferObjectImpl implements QueryDataTransferObject {

        private final String name;
        private final DFDataTree dataTree;
        private final DFTermExpression expression;
        /**
         * Null when the constructor flag is true; otherwise a weak reference, so holding the
         * transfer does not keep the source cookie from being collected.
         */
        private final WeakReference<GenericQueryCookie> cookieRef;

        QueryDataTransferObjectImpl(GenericQueryCookie cake, boolean copyOrCut) {
            // Values are captured now, so later edits to the source query do not change what is
            // pasted.
            this.name = cake.getName();
            this.dataTree = cake.getDataTree();
            this.expression = cake.getExpression();
            this.cookieRef = copyOrCut ? null : new WeakReference<GenericQueryCookie>(cake);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public DFTermExpression getExpression() {
            return expression;
        }

        @Override
        public DFDataTree getDataTree() {
            return dataTree;
        }

        @Override
        public boolean pasteCompleted() {
            // No reference, or one whose cookie has been collected, means there is nothing to
            // remove, and the paste counts as complete.
            final GenericQueryCookie origCake = (cookieRef == null) ? null : cookieRef.get();
            if (origCake == null) {
                return true;
            }

            if (origCake instanceof TemporaryQueryCookie) {
                TemporaryQuery query = ((TemporaryQueryCookie)origCake).getQuery();
                // A temporary source is removed at once from its tree's temporary query container.
                TemporaryListsAndQueries.getQueriesFor(query.getDataTree()).
                    removeItem(query);
            } else if (origCake instanceof PermanentQueryCookie) {
                final DFQuery query = ((PermanentQueryCookie)origCake).getItem();
                String msg = NbBundle.getMessage(ListDataTransferable.class,
                                                 "MSG_DeletingSourceList", query.getName());

                // A permanent source is deleted from the data tree's queries in a background task
                // that holds the query's lock.
                UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(DIFUtilities.getLockable(
                    query), msg, false) {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void phase1InRequestProcessor() {
                            query.getDataTree().getQueries().remove(query, true, getEnvironment());
                        }
                    };
                runner.start();
            }
            // After starting a removal the method reports false, so the paste in this package
            // returns null instead of the original transferable.
            return false;
        }

        @Override
        public Collection<? extends DFSchema> getSchemas() {
            // A transfer without a data tree reports no schemas; otherwise it reports exactly the
            // tree's one schema.
            if (dataTree == null) {
                return ImmutableList.<DFSchema>of();
            } else {
                return ImmutableList.of(dataTree.getSchema());
            }
        }
    }
}
