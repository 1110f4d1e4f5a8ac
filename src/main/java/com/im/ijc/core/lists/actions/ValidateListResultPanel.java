/*
 * Provides a panel for the validation results dialog: a fixed label above a scrollable, read-only
 * text pane that renders HTML. `setText` replaces the pane's content.
 */
package com.im.ijc.core.lists.actions;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;

import org.openide.util.NbBundle;

class ValidateListResultPanel extends JPanel {

  public ValidateListResultPanel() {
    initComponents();
  }

  /**
   * Whatever is passed replaces the pane's whole content and is parsed as HTML, because of the
   * content type set in `initComponents`.
   */
  void setText(String text) {
    resultsTextPane.setText(text);
  }
  private JLabel resultsLabel;
  private JScrollPane resultsScrollPane;
  private JTextPane resultsTextPane;

  private void initComponents() {

    resultsScrollPane = new JScrollPane();
    resultsTextPane = new JTextPane();
    resultsLabel = new JLabel();

    // Setting HTML content lets the results message carry markup such as line breaks.
    resultsTextPane.setContentType("text/html");
    resultsTextPane.setEditable(false);
    // A non-opaque pane shows the panel's background, so it reads as a message rather than an
    // input field.
    resultsTextPane.setOpaque(false);
    resultsScrollPane.setViewportView(resultsTextPane);

    resultsLabel.setText(NbBundle.getMessage(ValidateListResultPanel.class, "LBL_ValidationDone"));

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addComponent(resultsLabel, GroupLayout.DEFAULT_SIZE, 610, Short.MAX_VALUE)
        .addComponent(resultsScrollPane, GroupLayout.DEFAULT_SIZE, 610, Short.MAX_VALUE)
    );
    layout.setVerticalGroup(
        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(layout.createSequentialGroup()
            .addComponent(resultsLabel)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(resultsScrollPane, GroupLayout.DEFAULT_SIZE, 253, Short.MAX_VALUE))
    );
  }
}
