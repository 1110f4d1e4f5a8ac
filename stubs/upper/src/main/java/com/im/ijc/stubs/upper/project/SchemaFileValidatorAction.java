/* Stand-in for the program's schema-file validator, the action the core's ValidateSchemaAction hands the .ijs file to
   (value "ijsFile"): checks that the file reads as the connection properties the core module writes. */
package com.im.ijc.stubs.upper.project;

import com.im.ijc.core.api.actions.ValidateSchemaAction;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CallableSystemAction;

public final class SchemaFileValidatorAction extends CallableSystemAction {

    @Override
    public void performAction() {
        File ijs = (File) getValue(ValidateSchemaAction.IJS_FILE);
        String problem = ijs == null ? "no file" : check(ijs);
        DialogDisplayer.getDefault().notify(problem == null
                ? new NotifyDescriptor.Message(NbBundle.getMessage(SchemaFileValidatorAction.class, "MSG_SchemaFileValid", ijs.getName()))
                : new NotifyDescriptor.Message(NbBundle.getMessage(SchemaFileValidatorAction.class, "MSG_SchemaFileInvalid",
                        ijs == null ? "" : ijs.getPath(), problem), NotifyDescriptor.ERROR_MESSAGE));
    }

    /** Null when the file is valid, else what is wrong. */
    static String check(File ijs) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(ijs)) {
            p.loadFromXML(in);
        } catch (IOException ex) {
            return ex.getLocalizedMessage();
        }
        if (p.getProperty("schema.id", "").isEmpty()) {
            return "schema.id is missing";
        }
        boolean local = Boolean.parseBoolean(p.getProperty("database.local"));
        String url = p.getProperty("database.url", "");
        if (!local && !url.startsWith("jdbc:")) {
            return "neither database.local nor a JDBC database.url";
        }
        return null;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(SchemaFileValidatorAction.class, "CTL_SchemaFileValidator");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }

    /** At start (layer Modules/Start): hands the validator to the core's ValidateSchemaAction. */
    public static final class Installer implements Runnable {

        @Override
        public void run() {
            ValidateSchemaAction.initAction(CallableSystemAction.get(SchemaFileValidatorAction.class));
        }
    }
}
