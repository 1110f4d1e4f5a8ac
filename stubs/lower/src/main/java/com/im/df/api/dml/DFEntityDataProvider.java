/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.dml;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFEntityDataListener;
import com.im.df.api.support.DFUndoManager;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.DFUpdateResult;
import com.im.df.api.support.SortDirective;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Reads and writes the rows of one entity. Rows are maps from field id to value. */
public interface DFEntityDataProvider {

    DFEntity getEntity();

    DFLockable getLockable();

    int getRowCount(DFEnvironmentRO env);

    List<? extends Comparable<?>> queryForIds(DFTermExpression query, SortDirective sort, DFEnvironmentRO env);

    Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids, DFEnvironmentRO env);

    Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids,
            Set<? extends DFField> fields, DFEnvironmentRO env);

    /** Inserts one row; undoManager may be null. */
    DFUpdateInfo insert(Map<String, Object> row, DFUndoManager undoManager, DFEnvironmentRW env);

    /** Inserts rows; undoManager may be null. */
    List<DFUpdateInfo> insert(List<Map<String, Object>> rows, DFUndoManager undoManager, DFEnvironmentRW env);

    Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updates, DFUndoManager undoManager,
            String undoName, DFEnvironmentRW env);

    void deleteIds(List<? extends Comparable<?>> ids, DFEnvironmentRW env);

    void addDFEntityDataListener(DFEntityDataListener listener);

    void removeDFEntityDataListener(DFEntityDataListener listener);
}
