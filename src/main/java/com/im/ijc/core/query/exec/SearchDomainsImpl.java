/*
 * Search-domain types that turn combo items into DFSearchDomain values. Two list domains wrap a
 * temporary or a permanent list and give its values and field, while CurrentResults takes the ids
 * of a result set. The shared list base type lets callers unwrap a domain back to its list for
 * comparison and selection.
 */
package com.im.ijc.core.query.exec;

import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFList;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.DFSearchDomain;
import com.im.ijc.core.api.lists.TemporaryList;

import java.util.List;

class SearchDomainsImpl {

    /**
     * Base for the list domains; getList returns the wrapped list, so a domain can be matched
     * against a plain list item.
     */
    abstract static class ListSearchDomainImpl<T> implements DFSearchDomain {

        public abstract T getList();

    }

    static class TemporaryListSearchDomain extends ListSearchDomainImpl<TemporaryList> implements DFSearchDomain {

        private TemporaryList list;

        public TemporaryListSearchDomain(TemporaryList list) {
            this.list = list;
        }

        @Override
        public List getValues() {
            return list.getValues();
        }

        @Override
        public TemporaryList getList() {
            return list;
        }

        @Override
        public DFField getField() {
            // A temporary list is searched by the id field of its entity.
            return list.getEntity().getIdField();
        }

    }

    static class PermanentListSearchDomain extends ListSearchDomainImpl<DFList> implements DFSearchDomain {

        private DFList list;

        public PermanentListSearchDomain(DFList list) {
            this.list = list;
        }

        @Override
        public List getValues() {
            return list.getValues();
        }

        @Override
        public DFList getList() {
            return list;
        }

        @Override
        public DFField getField() {
            // A permanent list supplies its own field.
            return list.getField();
        }

    }

    static class CurrentResults implements DFSearchDomain {

        private final DFResultSet rs;

        private final List<? extends Comparable<?>> ids;

        CurrentResults(DFResultSet rs) {
            this.rs = rs;
            // The ids are read once, at construction, so later changes to the result set are not
            // reflected in getValues.
            ids = rs.getRootVertexState().getIds();
        }

        @Override
        public List getValues() {
            return ids;
        }

        @Override
        public DFField getField() {
            return rs.getDataTree().getRootVertex().getEntity().getIdField();
        }

        public DFResultSet getResultSet() {
            return rs;
        }
    }

}
