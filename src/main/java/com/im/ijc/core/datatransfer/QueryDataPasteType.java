/*
 * Builds the paste action that drops a transferred query into a query container.
 * tryToFindPasteType checks for the query-data flavor and, when it is present, creates a
 * FromQuery, whose constructor reads the QueryDataTransferObject straight away. paste either
 * creates a permanent query in the data tree through a background task or adds a temporary query,
 * depending on the destination. It then calls pasteCompleted on the transfer object to decide
 * whether the original transferable is returned.
 */
package com.im.ijc.core.datatransfer;

import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.QueryContainerCookie;
import com.im.ijc.core.api.datatransfer.IJCDataTransferFlavors;
import com.im.ijc.core.api.datatransfer.QueryDataTransferObject;
import com.im.ijc.core.api.lists.TemporaryListsAndQueries;
import com.im.ijc.core.api.lists.TemporaryQueriesContainer;
import com.im.ijc.core.api.util.IJCCoreUtils;

import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;
import org.openide.util.datatransfer.PasteType;

abstract class QueryDataPasteType extends PasteType {
    private static final Logger LOG = Logger.getLogger(QueryDataPasteType.class.getName());

    private final Transferable transferable;
    private final QueryContainerCookie destination;

    private QueryDataPasteType(QueryContainerCookie destination, Transferable transferable) {
        this.destination = destination;
        this.transferable = transferable;
    }

    protected Transferable getOriginal() {
        return transferable;
    }

    protected QueryContainerCookie getDestination() {
        return destination;
    }

    /**
     * Returns null when the transferable lacks the flavor or when reading its data fails; failures
     * are logged at INFO, so the caller simply gets no paste option.
     */
    static PasteType tryToFindPasteType(QueryContainerCookie destination,
                                        Transferable transferable) {
        try {
            if (!transferable.isDataFlavorSupported(IJCDataTransferFlavors.FLAVOR_QUERY_DATA)) {
                return null;
            }
            // Construction fetches the transfer data, which is why the exceptions caught below can
            // arise here.
            return new FromQuery(destination, transferable);
        } catch (UnsupportedFlavorException ex) {
            LOG.log(Level.INFO, null, ex);
            return null;
        } catch (IOException ex) {
            LOG.log(Level.INFO, null, ex);
            return null;
        }
    }

    private static class FromQuery extends QueryDataPasteType {
        private final QueryDataTransferObject queryDataObj;
        /**
         * Holds the same destination that is passed to the superclass constructor.
         */
        private final QueryContainerCookie destination;

        FromQuery(QueryContainerCookie destination, Transferable transferable)
            throws UnsupportedFlavorException, IOException {
            super(destination, transferable);

            queryDataObj = (QueryDataTransferObject)transferable.
                getTransferData(IJCDataTransferFlavors.FLAVOR_QUERY_DATA);
            this.destination = destination;
        }

        @Override
        public Transferable paste() throws IOException {
            // A permanent container gets a new stored query created through the data tree's
            // new-query type; any other destination receives a temporary query.
            if (destination.isPermanentQueryContainer()) {
                final DFNewType<DFQuery> nt = IJCCoreUtils.findNewQueryNT(queryDataObj.
                    getDataTree());
                // With no new-query type for the tree, paste returns null before pasteCompleted is
                // reached, so nothing is created and no source is removed.
                if (nt == null) {
                    return null;
                }
                @SuppressWarnings("unchecked")
                final DFNewTypeWellKnownOptions.NewQuery options = (DFNewTypeWellKnownOptions.NewQuery)nt.getOptions();

                // The progress message uses the name held in the options before phase1 overwrites
                // it.
                String msg = NbBundle.getMessage(QueryDataPasteType.class,
                                                 "MSG_MakingQueryPermanent",
                                                 options.getNewDFItemName());
                UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(DIFUtilities.getLockable(
                    queryDataObj.getDataTree(), true), msg, false) {
                        // Compares names exactly against every query already in the tree and stops
                        // at the first match.
                        private boolean isDuplicate() {
                            for (DFQuery query : queryDataObj.getDataTree().getQueries().getItems()) {
                                if (query.getName().equals(queryDataObj.getName())) {
                                    return true;
                                }
                            }
                            return false;
                        }

                        @Override
                        public void phase1InRequestProcessor() {
                            options.setExpression(queryDataObj.getExpression());
                            if (isDuplicate()) {
                                // A clash appends a single " 2", so copying "Hits" into a tree
                                // that already has "Hits" yields "Hits 2"; the new name is not
                                // checked again.
                                options.setNewDFItemNameSafe(queryDataObj.getName() + " 2");
                            } else {
                                options.setNewDFItemNameSafe(queryDataObj.getName());
                            }
                            nt.create(getEnvironment());
                        }
                    };
                runner.start();
            } else {
                TemporaryQueriesContainer container = TemporaryListsAndQueries.
                    getQueriesFor(queryDataObj.getDataTree());
                // The temporary query takes the transferred expression and name unchanged, with no
                // duplicate-name check.
                container.addQuery(queryDataObj.getExpression(), queryDataObj.getName(), -1);
            }

            // pasteCompleted returns true when the transfer keeps no source reference, and the
            // original is then returned; when it removes the source it returns false, and the
            // paste yields null.
            return queryDataObj.pasteCompleted() ? getOriginal() : null;
        }
    }
}
