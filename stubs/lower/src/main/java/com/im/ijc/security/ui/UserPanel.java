/* Stand-in for the absent security panels module (com.im.ijc.security.ui): only the members the IJC core module calls. */
package com.im.ijc.security.ui;

import com.im.df.api.capabilities.IJCUserDetailsService;

import javax.swing.JPanel;

/** Lists and edits the users and roles kept in a schema's user tables. */
public class UserPanel extends JPanel {

    public UserPanel(IJCUserDetailsService userDetailsService, boolean editable) {
        throw new UnsupportedOperationException("Managing users needs the security module's user management panel");
    }
}
