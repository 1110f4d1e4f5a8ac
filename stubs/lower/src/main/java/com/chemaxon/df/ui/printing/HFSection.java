/* Stand-in for the absent printing UI of the data framework (com.chemaxon.df.ui.printing): only the members the IJC core module calls. */
package com.chemaxon.df.ui.printing;

/** The six places of a printed page header and footer. */
public enum HFSection {
    HEADER_LEFT, HEADER_CENTER, HEADER_RIGHT, FOOTER_LEFT, FOOTER_CENTER, FOOTER_RIGHT
}
