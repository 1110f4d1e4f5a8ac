/*
 * Receives status or error messages, for example from a URLTask customizer.
 */
package com.im.ijc.core.api.url;

public interface URLStatus {
  void showStatus(String msg, boolean isError);
}
