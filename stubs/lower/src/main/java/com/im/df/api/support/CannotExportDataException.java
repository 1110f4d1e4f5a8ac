/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.support;

public class CannotExportDataException extends RuntimeException {

    public CannotExportDataException() {
        super("You do not have permission to export data.");
    }
}
