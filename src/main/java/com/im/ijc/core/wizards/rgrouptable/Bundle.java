/*
 * Holds static accessors that look up localized messages for this package from its resource
 * bundle, one method per message key. Messages that take a parameter, such as FORMAT_ERROR and
 * STANDARDIZER_ERROR, pass their argument to NbBundle so it can be inserted into the message text;
 * the private constructor keeps the class from being instantiated.
 */
package com.im.ijc.core.wizards.rgrouptable;

import org.openide.util.NbBundle;

class Bundle {
  static String FORMAT_BINARY() {
    return NbBundle.getMessage(Bundle.class, "FORMAT_BINARY");
  }

  static String FORMAT_ERROR(Object p1) {
    return NbBundle.getMessage(Bundle.class, "FORMAT_ERROR", p1);
  }

  static String FORMAT_GRAPHICS() {
    return NbBundle.getMessage(Bundle.class, "FORMAT_GRAPHICS");
  }

  static String FORMAT_NOT_MOLECULE() {
    return NbBundle.getMessage(Bundle.class, "FORMAT_NOT_MOLECULE");
  }

  static String FORMAT_NOT_RGROUP() {
    return NbBundle.getMessage(Bundle.class, "FORMAT_NOT_RGROUP");
  }

  static String FORMAT_RGROUP_PROBLEMATIC() {
    return NbBundle.getMessage(Bundle.class, "FORMAT_RGROUP_PROBLEMATIC");
  }

  static String FORMAT_SMILES_OPTION() {
    return NbBundle.getMessage(Bundle.class, "FORMAT_SMILES_OPTION");
  }

  static String SETTING_VIEW_OPTIONS() {
    return NbBundle.getMessage(Bundle.class, "SETTING_VIEW_OPTIONS");
  }

  static String STANDARDIZER_ERROR(Object p1) {
    return NbBundle.getMessage(Bundle.class, "STANDARDIZER_ERROR", p1);
  }

  private Bundle() {
  }
}
