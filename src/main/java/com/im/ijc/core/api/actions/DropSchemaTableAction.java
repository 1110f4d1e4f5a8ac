/*
 * Drops a database table that no entity uses. enable admits one node that can be promoted to an
 * entity and has no entity yet. performAction checks that again, then refuses tables that other
 * tables reference through foreign keys, listing each referencing key. Otherwise, when the schema
 * has DBSchemaCapability, it asks for confirmation with a custom Drop button. On confirmation it
 * runs removeTable on a background runner under the schema's lockable.
 */
package com.im.ijc.core.api.actions;

import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.commons.ui.Dialogs;
import com.im.df.api.capabilities.DBSchemaCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.EntityCookie;
import com.im.ijc.core.nodes.DatabaseCookie;
import com.im.ijc.core.nodes.PromotableToEntity;
import com.im.ijc.core.nodes.TableChildren;

import java.util.List;

import javax.swing.JButton;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;
import org.openide.util.actions.NodeAction;

public final class DropSchemaTableAction extends NodeAction
{

    @Override
    protected void performAction(Node[] activatedNodes)
    {
        if (activatedNodes.length == 1)
        {
            // This check is repeated because enable ran earlier. If an entity is built on the
            // table, the drop is refused with a message naming the node and that entity.
            EntityCookie ec = (EntityCookie) activatedNodes[0].getLookup().
                    lookup(EntityCookie.class);
            DFEntity entity = ec == null ? null : ec.getItem();
            if (entity != null)
            {
                Dialogs.showInfo(NbBundle.getMessage(DropSchemaTableAction.class,
                                                     "MSG_UsedByEntity_Error", activatedNodes[0].getDisplayName(), entity.
                                                     getName()));
                return;
            }
            // The structure cookie's table info supplies both the qualified table name and the
            // foreign key data used below.
            DatabaseCookie.Structure dbs = (DatabaseCookie.Structure) activatedNodes[0].
                    getLookup().
                    lookup(DatabaseCookie.Structure.class);
            final SchemaQualifiedName sqn = dbs.getTableInfo().getTable();
            TableChildren.TableInfo ti = dbs.getTableInfo();
            // Exported keys are those in other tables that point at this table. A non-empty list
            // leads to the error message instead of the drop.
            List<DBForeignKeyInfo> referredFrom = ti.getDfTableInfo().
                    getExportedFKInfo();
            if (referredFrom.isEmpty())
            {
                DBSchemaCapability dbsc = DIFUtilities.
                        findCapability(ti.getSchema(), DBSchemaCapability.class);
                // Without the capability the action ends with no message.
                if (dbsc != null)
                {
                    // The custom button is also the default option, so the dialog result is
                    // compared against this exact object. Cancel or closing the dialog leaves the
                    // table in place.
                    JButton dropButton = new JButton(NbBundle.getMessage(
                            DropSchemaTableAction.class, "LBL_Drop"));
                    DialogDescriptor dd = new DialogDescriptor(
                            NbBundle.getMessage(DropSchemaTableAction.class,
                                                "MSG_DropSchemaTableConfirmation", sqn.getSchema(),
                                                sqn.getTable()),
                            NbBundle.getMessage(DropSchemaTableAction.class,
                                                "MSG_DroppingTable"),
                            true,
                            new Object[]
                            {
                                dropButton, DialogDescriptor.CANCEL_OPTION
                            },
                            dropButton,
                            DialogDescriptor.DEFAULT_ALIGN,
                            HelpCtx.DEFAULT_HELP,
                            null);
                    dd.setMessageType(DialogDescriptor.QUESTION_MESSAGE);
                    Object result = DialogDisplayer.getDefault().notify(dd);
                    if (result == dropButton)
                    {
                        UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(ti.
                                getSchema().
                                getLockable(),
                                                                               NbBundle.getMessage(DropSchemaTableAction.class,
                                                                                                   "MSG_DroppingTable"), false)
                        {

                            @Override
                            public void phase1InRequestProcessor()
                            {
                                DFEnvironmentRW env = getEnvironment();
                                // Schema and table come from the qualified name captured before
                                // the dialog, so the drop targets the table named in the
                                // confirmation.
                                dbsc.removeTable(sqn.getSchema(),
                                                 sqn.getTable(),
                                                 env);
                            }
                        };
                        runner.start();
                    }
                }
            }
            else
            {
                // The message starts with the table's schema and name, then adds one line per
                // referencing key with the key name and the referencing schema and table. For
                // example, two keys give three lines.
                StringBuilder msg = new StringBuilder();
                msg.append(NbBundle.getMessage(DropSchemaTableAction.class,
                                               "MSG_ForeignKeys_Error", sqn.getSchema(),
                                               sqn.getTable()));
                for (DBForeignKeyInfo keyInfo : referredFrom)
                {
                    msg.append("\n");
                    msg.append(NbBundle.getMessage(DropSchemaTableAction.class,
                                                   "MSG_ForeignKeyInfo",
                                                   keyInfo.getFkName(),
                                                   keyInfo.getFkSchemaName(),
                                                   keyInfo.getFkTableName()));
                }
                Dialogs.showInfo(msg.toString());
            }
        }
    }

    protected int mode()
    {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    @Override
    public String getName()
    {
        return NbBundle.getMessage(DropSchemaTableAction.class,
                                   "CTL_DropSchemaTableAction");
    }

    @Override
    protected void initialize()
    {
        super.initialize();
        // Keeps this action's icon out of menus.
        putValue("noIconInMenu", true);
    }

    @Override
    public HelpCtx getHelpCtx()
    {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected boolean asynchronous()
    {
        return false;
    }

    @Override
    protected boolean enable(Node[] nodes)
    {
        // Only a single node offering PromotableToEntity qualifies, and then only if no entity is
        // attached to it.
        if (nodes.length == 1 && nodes[0].getLookup().lookup(PromotableToEntity.class) != null)
        {
            EntityCookie ec = (EntityCookie) nodes[0].getLookup().
                    lookup(EntityCookie.class);
            return ec == null || ec.getItem() == null;
        }
        return false;
    }
}
