/* Stand-in for the absent forms module's model (com.chemaxon.ijc.form.api): only the members the IJC core module calls. */
package com.chemaxon.ijc.form.api;

import java.util.List;

/** Holds widgets; a widget may itself be a container (e.g. a tab panel). */
public interface WidgetContainer {

    List<AbstractWidget> getWidgets();
}
