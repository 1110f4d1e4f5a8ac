package com.im.ijc.core.test.query;

import static org.junit.Assert.assertTrue;

import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.ijc.core.query.QueryTC;
import com.im.ijc.core.test.Components;
import com.im.ijc.core.test.rows.Rows;
import java.util.HashMap;
import javax.swing.JTree;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.filesystems.FileUtil;
import org.openide.util.actions.CallableSystemAction;

/** G1: the query window opens for the active view's data tree and shows its working query. */
public class QueryWindowTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Rows r;

    @After
    public void close() throws Exception {
        if (r != null) {
            Rows.awt(() -> QueryTC.getInstance().close());
            r.close();
        }
    }

    @Test
    public void g1QueryWindowShowsTheWorkingQuery() throws Exception {
        r = Rows.open(tmp.newFolder("p"));
        com.im.commons.progress.DFLock lock = r.vs().getResultSet().getLockable().obtainLock("test");
        try {
            r.vs().getResultSet().setWorkingQuery(DFTermsFactory.createFieldOperatorValueExpr(Operators.CONTAINS, r.name, new HashMap<>(), "b"),
                    com.im.commons.progress.EnvUtils.createRWFromRO(com.im.commons.progress.DFEnvironmentRO.DEV_NULL, lock));
        } finally {
            lock.release();
        }
        Rows.awt(() -> { r.tc.requestActive(); return null; });
        CallableSystemAction show = FileUtil.getConfigObject(
                "Actions/Window/com-im-ijc-core-api-actions-ShowQueryAction.instance", CallableSystemAction.class);
        Rows.awt(() -> { show.performAction(); return null; });
        Rows.waitFor("query panel", () -> Rows.awt(() -> !Components.all(QueryTC.getInstance(), JTree.class).isEmpty()));
        JTree tree = Rows.awt(() -> Components.all(QueryTC.getInstance(), JTree.class).get(0));
        Rows.waitFor("term shown", () -> Rows.awt(() -> {
            for (int i = 0; i < tree.getRowCount(); i++) {
                tree.expandRow(i);
            }
            StringBuilder all = new StringBuilder();
            for (int i = 0; i < tree.getRowCount(); i++) {
                java.awt.Component c = tree.getCellRenderer().getTreeCellRendererComponent(tree, tree.getPathForRow(i).getLastPathComponent(), false, true, true, i, false);
                all.append(c instanceof javax.swing.JLabel ? ((javax.swing.JLabel) c).getText() : Components.all((java.awt.Container) c, javax.swing.JLabel.class).stream().map(javax.swing.JLabel::getText).reduce("", String::concat)).append('|');
            }
            return all.toString().contains("Name contains b");
        }));
        assertTrue(QueryTC.getInstance().isOpened());
    }
}
