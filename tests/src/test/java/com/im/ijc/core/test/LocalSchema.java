/*
 * Test fixture for a project folder holding one embedded Derby schema under .config. create builds
 * the database, an empty schema and its .ijs descriptor, then calls connect, which opens the
 * schema through the folder's data object and polls until it is loaded and unlocked. services must
 * run first in each test, because it registers the recording dialog and lifecycle mocks and turns
 * the licence on. withLock runs setup work under the schema lock, and close waits until background
 * jobs have been quiet for a while before it closes the schema under the provider's lock.
 */
package com.im.ijc.core.test;

import com.chemaxon.dif.db.api.schema.DBSchemaPersistence;
import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.datasource.DataSourceFactory;
import com.im.commons.progress.BackgroundRunner;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.friend.commons.IJCLicenses;
import com.im.df.localdb.api.ProjectDatabase;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.function.Consumer;
import org.netbeans.junit.MockServices;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;

/**
 * A project folder holding one local schema (embedded Derby in the project's {@code .config}), made the
 * way the new-schema wizard makes it and connected through its schema connection data object, as the
 * project tree connects it. Tests start behind the licence check with their own call.
 */
public final class LocalSchema {

    public final File projectDir;
    public final DataObject dataObject;
    public final DFSchemaProvider provider;
    /**
     * The schema is read once, in the constructor, after connect has waited until the provider
     * state holds one.
     */
    public final DFSchema schema;

    private LocalSchema(File projectDir, DataObject dataObject, DFSchemaProvider provider) {
        this.projectDir = projectDir;
        this.dataObject = dataObject;
        this.provider = provider;
        this.schema = provider.getState().getSchema();
    }

    /** Mock services for a test: recorded dialogs and exit, plus the licence a test starts behind. */
    public static void services(Class<?>... more) {
        // The two recording services always take the first two places, followed by the caller's
        // classes; for example, one extra class gives an array of three. setServices receives the
        // whole array in one call.
        Class<?>[] all = new Class<?>[more.length + 2];
        all[0] = RecordingDialogDisplayer.class;
        all[1] = RecordingLifecycleManager.class;
        System.arraycopy(more, 0, all, 2, more.length);
        MockServices.setServices(all);
        // Clears the dialogs recorded by an earlier test and restores the default OK answer.
        RecordingDialogDisplayer.reset();
        IJCLicenses.setLicensedForTest(true);
    }

    /** Makes the project folder and its schema {@code name}, and connects it. */
    public static LocalSchema create(File projectDir, String name) throws Exception {
        File config = new File(projectDir, ".config");
        // The result of mkdirs is ignored, so a .config folder that already exists is fine.
        config.mkdirs();
        // The call returns the JDBC URL of the new database in .config, which the data source and
        // the .ijs descriptor below both use.
        String url = new ProjectDatabase(projectDir).createDatabase(name, ".config");
        Properties props = new Properties();
        props.setProperty("database.url", url);
        props.setProperty("database.local", "true");
        BaseDataSource dataSource = DataSourceFactory.findDataSourceFactory(props).createDataSource(props);
        // Creates an empty schema in the new database and returns its id, which goes into the
        // descriptor so that connecting finds this schema.
        String id = new DBSchemaPersistence(AbstractDatabasePlatform.create(dataSource))
                .createEmptySchema(null, name, null, null, DFEnvironmentRO.DEV_NULL);
        Properties ijs = new Properties();
        ijs.setProperty("schema.name", name);
        ijs.setProperty("schema.id", id);
        ijs.setProperty("database.local", "true");
        // The schema's own folder has to exist, because dataObject later looks up .config/name and
        // not the .ijs file.
        new File(config, name).mkdirs();
        // through the file system, as the wizard writes it: the file system already knows the schema's folder
        try (OutputStream os = FileUtil.createData(FileUtil.normalizeFile(new File(config, name + ".ijs"))).getOutputStream()) {
            ijs.storeToXML(os, null);
        }
        return connect(projectDir, name);
    }

    /** Connects the schema {@code name} of an existing project folder through its data object. */
    public static LocalSchema connect(File projectDir, String name) throws Exception {
        DataObject dob = dataObject(projectDir, name);
        // The provider may still be loading when it is returned, hence the polling below.
        DFSchemaProvider provider = dob.getLookup().lookup(SchemaProviderCookie.class).getSchemaProvider(true);
        long end = System.currentTimeMillis() + 60_000;
        // Polls every 50 ms for up to 60 s. The schema counts as open only once its state holds a
        // schema and its lock is free. The failure message includes the provider's last state
        // result and the dialogs that were recorded.
        while (provider.getState().getSchema() == null || provider.getLockable().isLocked()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("schema did not open: " + provider.getLastStateResult().getMessage()
                        + " dialogs " + RecordingDialogDisplayer.SHOWN);
            }
            Thread.sleep(50);
        }
        return new LocalSchema(projectDir, dob, provider);
    }

    /** The data object of the project's schema connection. */
    public static DataObject dataObject(File projectDir, String name) throws Exception {
        File folder = new File(new File(projectDir, ".config"), name);
        // The path is normalized before FileUtil maps it to a file object, and the data object is
        // looked up for the folder, not for the .ijs file.
        return DataObject.find(FileUtil.toFileObject(FileUtil.normalizeFile(folder)));
    }

    /** Runs {@code work} under the schema's lock, as the module's background runners do. */
    public void withLock(Consumer<DFEnvironmentRW> work) {
        // The lock is released in finally, even when work throws. The work receives a read-write
        // environment made from the no-op read-only environment plus this lock.
        DFLock lock = schema.getLockable().obtainLock("test");
        try {
            work.accept(EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock));
        } finally {
            lock.release();
        }
    }

    private static boolean backgroundJobRunning() {
        // Takes a snapshot of every thread's stack and looks for a frame of
        // BackgroundRunner.runPhase1. A job that starts just after the snapshot is seen only by
        // the next poll.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).anyMatch(
                f -> f.getClassName().equals(BackgroundRunner.class.getName()) && f.getMethodName().equals("runPhase1"));
    }

    /** Closes the schema, as disconnecting does, once the background jobs of the test's last action are done. */
    public void close() {
        // jobs may hold other items' locks, and an action may queue a second job once its first one is done:
        // wait till no background job has run for a while (Derby may hang when shut down under a writing job)
        for (long end = System.currentTimeMillis() + 60_000, free = 0; free < 10 && System.currentTimeMillis() < end; ) {
            // free counts consecutive 50 ms polls that found neither a held schema lock nor a
            // running job, and any busy poll resets it to 0. Ten quiet polls, about half a second,
            // end the wait. After 60 s the schema is closed anyway. An interrupt restores the
            // interrupt flag and stops waiting.
            free = schema.getLockable().isLocked() || backgroundJobRunning() ? 0 : free + 1;
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // This lock comes from the provider's lockable, not from the schema's lock used by
        // withLock, and it is released even if closing fails.
        DFLock lock = provider.getLockable().obtainLock("close");
        try {
            provider.closeSchema(EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock));
        } finally {
            lock.release();
        }
    }
}
