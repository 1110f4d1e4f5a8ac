/* Stand-in for the absent licence layer of the chemistry toolkit: it always finds no licence and installs none. */
package chemaxon.license.gui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** The licence manager's content: it lists the installed licences, of which there are none. */
public class LicenseManagerGUI {

    public JPanel createContentPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        panel.add(new JLabel("No licences are installed."), BorderLayout.CENTER);
        return panel;
    }
}
