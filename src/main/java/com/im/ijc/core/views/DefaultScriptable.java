/*
 * Presents a group of scriptables as one. The hook script template is read once from a bundled
 * Groovy resource in the constructor, and the supported events are recomputed on every call by
 * merging those of each delegate. It has no ID and does not support property collection, so
 * callers must not ask it for event properties.
 */
package com.im.ijc.core.views;

import com.google.common.base.Charsets;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.io.Resources;
import com.im.ijc.scripting.api.Scriptable;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * Scriptable supporting the union of the events of the given scriptables.
 */
public final class DefaultScriptable implements Scriptable {

  private static final Logger LOG = Logger.getLogger(DefaultScriptable.class.getName());

  private final Iterable<Scriptable> scriptables;

  private final String template;

  public DefaultScriptable(Iterable<Scriptable> scriptables) {
    this.scriptables = scriptables;
    String templateResource = "/com/im/ijc/core/resources/defaultWidgetHooksScript.groovy";
    // Left empty when the resource can't be read; the error is logged and construction still
    // succeeds.
    String loadedTemplate = "";
    try {
      loadedTemplate = Resources.toString(DefaultScriptable.class.getResource(templateResource),
              Charsets.UTF_8);
    } catch (IOException ex) {
      LOG.log(Level.SEVERE, "Template cannot be loaded from: " + templateResource, ex);
    }
    this.template = loadedTemplate;
  }

  @Override
  public String getID() {
    return null;
  }

  @Override
  public String getDisplayName() {
    return NbBundle.getMessage(DefaultScriptable.class, "TITLE_DefaultScriptable");
  }

  @Override
  public Iterable<String> getSupportedEvents() {
    // The HashSet drops events reported by several delegates and gives no defined order.
    Set<String> events = Sets.newHashSet();
    for (Scriptable s : scriptables) {
      Iterables.addAll(events, s.getSupportedEvents());
    }
    return events;
  }

  @Override
  public String getTemplate() {
    return template;
  }

  @Override
  public Map<String, ?> collectPropertiesFor(String eventType) {
    throw new IllegalStateException("This should never be called!");
  }

}
