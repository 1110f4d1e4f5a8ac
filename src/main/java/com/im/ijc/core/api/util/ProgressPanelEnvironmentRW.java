/*
 * Progress environment that adds a replaceable lock to the read-only progress-panel environment,
 * so work run under it can report progress and also hold a DFLock.
 */
package com.im.ijc.core.api.util;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;

public class ProgressPanelEnvironmentRW extends ProgressPanelEnvironmentRO implements DFEnvironmentRW {

  //~ Instance fields ------------------------------------------------------------------------------------------------

  private DFLock lock;

  //~ Constructors ---------------------------------------------------------------------------------------------------

  public ProgressPanelEnvironmentRW(final DFLock lock,
      final String progressHandlerName,
      final boolean cancelable) {
    super(progressHandlerName, cancelable);
    this.lock = lock;
  } // end constructor

  //~ Methods --------------------------------------------------------------------------------------------------------

  public void setLock(final DFLock lock) {
    // The field is not final, so this changes what getLock returns to every later caller; a null
    // lock is accepted without a check.
    this.lock = lock;
  } // end method setLock

  @Override
  public DFLock getLock() {
    return lock;
  } // end method getLock

}
