package com.im.ijc.core.ds;

import com.im.commons.progress.AlreadyLockedException;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.SchemaType;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.api.DBImplSchemaProvider;
import com.im.df.localdb.api.ProjectDatabase;
import com.im.df.localdb.api.ProjectDatabaseSupport;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.util.SchemaInitManager;
import com.im.ijc.core.nodes.SchemaDataNode;
import com.im.ijc.core.wizards.schema.ConnectionProperties;
import com.im.ijcs.api.util.CryptoUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.filesystems.FileChangeAdapter;
import org.openide.filesystems.FileEvent;
import org.openide.filesystems.FileLock;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.FileEntry;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.MultiFileLoader;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;

public final class SchemaConnectionDataObject extends MultiDataObject {
  private static final Logger LOGGER = Logger.getLogger(SchemaConnectionDataObject.class.getName());
  private static final Logger TIMER = Logger.getLogger("TIMER");

  public static final String PROP_CACHED_SCHEMA_NAME = "cachedSchemaName";

  private FileEntry schemaFile;

  private String cachedSchemaName;

  private final SC schemaCookie;

  private SchemaType schemaType;

  private ConnectionProperties properties;

  private Reference<DFSchemaProvider> schemaProvider = new WeakReference<>(null);

  private final PropertiesChangeListener propsChangeListener;

  SchemaConnectionDataObject(FileObject primary, FileObject schemaFileObject, MultiFileLoader loader) throws DataObjectExistsException {
    super(primary, loader);
    if (schemaFileObject.isFolder()) {
      LOGGER.log(Level.INFO, "Error: secondary is folder: {0}", schemaFileObject);
    }

    //keep the registered secondary entry as the schema file
    schemaFile = (FileEntry) registerEntry(schemaFileObject);

    propsChangeListener = new PropertiesChangeListener();
    schemaFile.getFile().addFileChangeListener(propsChangeListener);

    schemaCookie = new SC();
    this.getCookieSet().add(schemaCookie);
    this.getCookieSet().add(SchemaEditor.create(this));
  }

  public SchemaType getSchemaType() {
    //the schema cookie caches the schema type
    return schemaCookie.getSchemaType();
  }

  @Override
  public String getName() {
    return getPrimaryFile().getNameExt();
  }

  @Override
  public Lookup getLookup() {
    return this.getCookieSet().getLookup();
  }

  public String getCachedSchemaName() {
    return cachedSchemaName;
  }

  protected void setCachedSchemaName(String newName) {
    if (newName == null) {
      return;
    }
    if (newName.equals(cachedSchemaName)) {
      return;
    }
    Properties props = new Properties();
    props.put("schema.name", newName);
    try {
      schemaCookie.rewriteProperties(props, Collections.EMPTY_LIST);
    } catch (IOException ex) {
      LOGGER.log(Level.SEVERE, "Could not change schema connection properties", ex);
    }
    String old = cachedSchemaName;
    cachedSchemaName = newName;
    firePropertyChange(PROP_CACHED_SCHEMA_NAME, old, newName);
  }

  @Override
  protected Node createNodeDelegate() {
    return new SchemaDataNode(this, getCookie(SchemaProviderCookie.class));
  }

  public class SC implements DBImplSchemaProvider.PropsProviderExtra, SchemaProviderCookie, SchemaProviderCookie.EncryptionSupport, PropertyChangeListener {
    public SC() {
      TIMER.log(Level.FINE, "SchemaProviderCookie", new Object[] {schemaFile.getFile(), this});
    }
    @Override
    public String toString() {
      return "SP-Cookie[file: "+schemaFile.getFile().toString()+"]";
    }

    @Override
    public SchemaType getSchemaType() {
      if (SchemaConnectionDataObject.this.schemaType != null) {
        return SchemaConnectionDataObject.this.schemaType;
      }

      if (SchemaConnectionDataObject.this.properties == null) {
        try {
          readProperties(false);
        } catch (IOException ex) {
          return SchemaType.REMOTE;
        }
      }

      Boolean isLocal = Boolean.valueOf(properties.getProperty("database.local"));

      SchemaConnectionDataObject.this.schemaType = isLocal != null && isLocal.booleanValue()
          ? SchemaType.LOCAL : SchemaType.REMOTE;
      return SchemaConnectionDataObject.this.schemaType;
    }

    @Override
    public boolean isAutoConnect() {
      if (SchemaConnectionDataObject.this.properties == null) {
        try {
          readProperties(false);
        } catch (IOException ex) {
          return false;
        }
      }

      return properties.getProperty("schema.autoconnect") != null;
    }

    @Override
    public DFSchemaProvider getSchemaProvider(boolean forceInit) {
      if (forceInit) {
        boolean logStackTrace = true;
        DFSchemaProvider sp = schemaProvider.get();
        if (sp != null) {
          DFSchemaProvider.State state = sp.getState();
          if (state != null && state.getSchema() != null) {
            logStackTrace = false;
          }
        }
        if (logStackTrace) {
          LOGGER.log(Level.FINE, null, new Throwable("getSchemaProvider(" + forceInit + ") called"));
        }
      }
      DFSchemaProvider current = schemaProvider.get();
      DFSchemaProvider found = SchemaInitManager.findSchema(this, forceInit);
      if (current != found) {
        schemaProvider = new WeakReference<>(found);
        found.addPropertyChangeListener(this);
      }
      return found;
    }

    @Override
    public DataObject getDataObject() {
      return schemaFile.getDataObject();
    }

    public DFCapability getCapabilityToAddToSchema() {
      return this;
    }

    @Override
    public Properties readProperties() throws IOException {
      return readProperties(true);
    }

    private Properties readProperties(boolean fixMissing) throws IOException {
      FileObject ijsFile = schemaFile.getFile();

      Properties props = new Properties();
      try {
        props = SchemaInitManager.readSchemaFile(ijsFile);
        CryptoUtils.decryptProperties(props);

        if (fixMissing) {
          String name = ijsFile.getName();
          props.put("schema.name", name);

          String isLocalDB = props.getProperty("database.local");
          if (isLocalDB != null && isLocalDB.equalsIgnoreCase(Boolean.TRUE.toString())) {
            ProjectDatabase projectDatabase = ProjectDatabaseSupport.findProjectDatabase(ijsFile);
            projectDatabase.fixConnectionDetails(props, getLocalDBDataDir());
          }
        }
      } catch (InvalidPropertiesFormatException exc) {
        throw new IOException("Configuration file broken: " + ijsFile.getPath());
      } catch (IOException exc) {
        LOGGER.log(Level.INFO, "Error when reading ijs file: {0}", ijsFile.getPath());
        throw exc;
      }

      ConnectionProperties cprops = new ConnectionProperties(props);
      if (SchemaConnectionDataObject.this.properties != null &&
          SchemaConnectionDataObject.this.properties.getPassword() != null) {
        cprops.setDecryptPassword(SchemaConnectionDataObject.this.properties.getPassword());
        cprops.setSavePassword(SchemaConnectionDataObject.this.properties.isSavePassword());
      }
      SchemaConnectionDataObject.this.properties = cprops;
      return cprops.getProperties();
    }

    @Override
    public boolean isEncrypted() {
      if (SchemaConnectionDataObject.this.properties == null) {
        try {
          readProperties(false);
        } catch (IOException ex) {
          LOGGER.log(Level.FINE, null, ex);
          return false;
        }
      }
      return properties.isEncrypted();
    }

    @Override
    public boolean needsPassword() {
      if (SchemaConnectionDataObject.this.properties == null) {
        try {
          readProperties(false);
        } catch (IOException ex) {
          LOGGER.log(Level.FINE, null, ex);
          return false;
        }
      }
      return properties.needsPassword();
    }

    @Override
    public void setContentPassword(String password, boolean storePassword) throws IOException {
      if (SchemaConnectionDataObject.this.properties == null) {
        readProperties(false);
      }
      properties.setDecryptPassword(password);
      properties.setSavePassword(storePassword);
      //store the password right away
      if (storePassword) {
        rewriteProperties(new Properties(), new ArrayList<>());
      }
    }

    @Override
    public void rewriteProperties(Properties propsToWrite, List<String> propsToClear) throws IOException {
      if (SchemaConnectionDataObject.this.properties == null) {
        readProperties(false);
      }
      for (Object obj : propsToWrite.keySet()) {
        String key = (String) obj;
        properties.setProperty(key, propsToWrite.getProperty(key));
      }
      for (String key : propsToClear) {
        properties.remove(key);
      }

      Properties outputProperties = properties.createOutputProperties();
      CryptoUtils.encryptProperties(outputProperties, ConnectionProperties.keysToEncrypt());
      storeProperties(outputProperties);
    }

    private void storeProperties(Properties props) throws IOException {
      FileLock lock = null;
      OutputStream os = null;
      try {
        schemaFile.getFile().removeFileChangeListener(propsChangeListener);
        lock = schemaFile.getFile().lock();
        os = schemaFile.getFile().getOutputStream(lock);
        props.storeToXML(os, "Schema connection config. Do not edit this file unless \n" +
            "you are sure about what you are doing.\n" +
            "For documentation see: \n" +
            "https://docs.example/display/app/Editing+Schema+Connection+Settings");
      } finally {
        if (os != null) {
          os.close();
        }
        if (lock != null) {
          lock.releaseLock();
        }
        schemaFile.getFile().addFileChangeListener(propsChangeListener);
      }
    }

    private void clearProperties() {
      SchemaConnectionDataObject.this.properties = null;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      DFSchemaProvider p = schemaProvider.get();
      if (p == null) {
        clearProperties();
        return;
      }

      if (p == evt.getSource() && "state".equals(evt.getPropertyName())) {
        DFSchema schema = p.getState().getSchema();
        if (schema != null) {
          p.removePropertyChangeListener(this);
          schema.addPropertyChangeListener(this);

          setCachedSchemaName(schema.getName());

          if (!getName().equals(schema.getName()) && getSchemaType() == SchemaType.LOCAL) {
            //only local schemas get renamed to match the connection file
            final String msg = NbBundle.getMessage(SchemaConnectionDataObject.class, "LOCK_renamingSchema");
            try {
              final DFLock lock = DIFUtilities.getLockable(schema).obtainLock(msg);
              final DFEnvironmentRW env = EnvUtils.createDefaultEnvironmentRW(lock, msg, false);
              try {
                  schema.setName(getName(), env);
              } finally {
                  env.getFeedback().finish();
                  env.getLock().release();
              }
            } catch (AlreadyLockedException ex) {
              LOGGER.log(Level.INFO, "Could not update schema name: ", ex);
            }
          }
        }
      } else if (evt.getSource() instanceof DFSchema) {
        final DFSchema s = (DFSchema) evt.getSource();
        if (!s.isValid()) {
          clearProperties();
          s.removePropertyChangeListener(this);
          p.addPropertyChangeListener(this);
        } else if ("name".equals(evt.getPropertyName())) {
          LOGGER.finest("Got schema rename - updating cached name");
          if (getSchemaType() != SchemaType.LOCAL) {
            try {
              SchemaConnectionDataObject.this.rename(s.getName());
              SchemaConnectionDataObject.this.cachedSchemaName = s.getName();
              return;
            } catch (IOException ex) {
              LOGGER.log(Level.INFO, "Could not rename schema object: ", ex);
            }
          }
          SchemaConnectionDataObject.this.setCachedSchemaName(s.getName());
        }
      }
    }

    @Override
    public DBImplSchemaProvider.PropsProvider getPropsProvider() {
      return this;
    }
  }

  @Override
  protected FileObject handleRename(String newName) throws IOException {
    String name = getPrimaryFile().getNameExt();
    Collection<String> exts = new ArrayList<>();
    for (Entry entry : secondaryEntries()) {
      exts.add(entry.getFile().getExt());
    }

    FileObject retValue = super.handleRename(newName);

    FileObject parentDir = retValue.getParent();
    for (String ext : exts) {
      FileObject related = parentDir.getFileObject(name, ext);
      if (related != null) {
        FileLock flock = related.lock();
        try {
          related.rename(flock, newName, related.getExt());
          Entry registered = registerEntry(related);
          //keep schemaFile pointing to the renamed ijs file
          if (ext.equals("ijs")) {
            schemaFile = (FileEntry) registered;
          }
        } finally {
          flock.releaseLock();
        }
      }
    }
    return retValue;
  }

  @Override
  protected void handleDelete() throws IOException {
    closeConnection();
    super.handleDelete();
  }

  private String getLocalDBDataDir() {
    return schemaFile.getFile().getParent().getNameExt();
  }

  private void closeConnection() {
    DFSchemaProvider sp = schemaProvider.get();
    if (sp != null) {
      DFSchema schema = sp.getState().getSchema();
      if (schema != null) {
        DFSchemaProvider prov = schema.getSchemaProvider();
        String disconnectSchemaMsg = NbBundle.getMessage(SchemaConnectionDataObject.class, "SchemaConnectionDataObject.msg.close");
        DFLock lock = prov.getLockable().obtainLock(disconnectSchemaMsg);
        DFEnvironmentRW providerEnv = EnvUtils.createDefaultEnvironmentRW(lock, disconnectSchemaMsg, false);
        try {
          prov.closeSchema(providerEnv);
        } finally {
          lock.release();
          providerEnv.getFeedback().finish();
        }
      }
    }
  }

  public void setSchemaFile(FileEntry schemaFile) {
    this.schemaFile = schemaFile;
  }

  private final class PropertiesChangeListener extends FileChangeAdapter {
    @Override
    public void fileDeleted(FileEvent fe) {
      properties = null;
      //close the connection in the background
      RequestProcessor.getDefault().post(new Runnable() {
                @Override
                public void run() {
                  closeConnection();
                }
              });
    }
  }
}
