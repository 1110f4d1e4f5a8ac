/*
 * Describes form-level scripting hooks under an ID given by the caller. The default form script
 * template is read once from a bundled Groovy resource, the four supported events are returned as
 * a fixed list, and no event gets extra properties.
 */
package com.im.ijc.core.views;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Resources;
import com.im.ijc.scripting.api.Scriptable;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * Scriptable specialized to be used on the events of a Form.
 */
public final class FormScriptable implements Scriptable {
  
  private static final Logger LOG = Logger.getLogger(FormScriptable.class.getName());
  
  /**
   * Neither deprecated event name is part of getSupportedEvents.
   */
  @Deprecated
  public static final String ON_DELETE_ROWS = "onDeleteRows";
  
  public static final String BEFORE_DELETE = "beforeDelete";
  
  @Deprecated
  public static final String ON_INSERT_ROWS = "onInsertRows";
  
  public static final String BEFORE_INSERT_WINDOW = "beforeInsertWindow";
  
  public static final String BEFORE_INSERT = "beforeInsert";
  
  public static final String AFTER_INSERT = "afterInsert";
  
  private final String id;
  
  private final String template;
  
  public FormScriptable(String scriptableId) {
    // A null ID fails at once with a NullPointerException carrying the message scriptableId.
    this.id = Preconditions.checkNotNull(scriptableId, "scriptableId");
    // Stays empty if the resource can't be read; the failure is logged and the object is still
    // built.
    String loadedTemplate = "";
    try {
      loadedTemplate = Resources.
              toString(FormScriptable.class.getResource("/com/im/ijc/core/resources/defaultFormScript.groovy"),
                      Charsets.UTF_8);
    } catch (IOException ex) {
      LOG.log(Level.SEVERE, "Can't load defaultFormScript.groovy", ex);
    }
    template = loadedTemplate;
  }
  
  @Override
  public String getID() {
    return id;
  }
  
  @Override
  public String getDisplayName() {
    return NbBundle.getMessage(FormScriptable.class, "LBL_FormScriptable");
  }
  
  @Override
  public Iterable<String> getSupportedEvents() {
    return ImmutableList.
            of(BEFORE_DELETE, BEFORE_INSERT_WINDOW, BEFORE_INSERT, AFTER_INSERT);
  }
  
  @Override
  public String getTemplate() {
    return template;
  }
  
  @Override
  public Map<String, ?> collectPropertiesFor(String eventType) {
    // The same empty map is returned for every event type, including names not in the supported
    // list.
    return ImmutableMap.of();
  }
  
}
