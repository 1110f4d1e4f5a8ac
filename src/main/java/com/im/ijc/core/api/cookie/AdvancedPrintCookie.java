/*
 * Extends the platform print cookie with print preview and print-to-file operations.
 */
package com.im.ijc.core.api.cookie;

import org.openide.cookies.PrintCookie;

public interface AdvancedPrintCookie extends PrintCookie {

  public void printPreview();

  public void printToFile();
}
