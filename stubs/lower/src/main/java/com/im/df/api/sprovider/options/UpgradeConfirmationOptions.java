/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.sprovider.options;

/** Options of a schema init step that upgrades the schema: the upgrade runs only once confirmed. */
public interface UpgradeConfirmationOptions {

    void confirmUpgrade();
}
