/*
 * Maps between a DFSharing and a set of controls: two radio buttons for private or shared, and one
 * check box per role, keyed by authority name. setRoles builds the role boxes, setSharing ticks
 * them from a sharing's privileges, and getSharing builds a new DFSharing from the ticks. setRoles
 * has to be called before setSharing, because setSharing only ticks boxes that already exist.
 * updateState keeps the role boxes and the field option enabled only while shared is chosen, and
 * every method that changes that choice or the boxes calls it.
 */
package com.im.ijc.core.ui;

import com.im.commons.sharing.DFSharing;
import com.im.commons.sharing.GrantedSharingPrivilege;
import com.im.df.api.ddl.DFView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;
import org.springframework.security.core.GrantedAuthority;

/**
 * Edits the sharing of user items: private (only the owner) or shared with the ticked roles. Each
 * ticked role becomes one {@link GrantedSharingPrivilege} of the resulting {@link DFSharing}. When
 * views are shared, the fields they use can be shared with the same roles too.
 */
public class SharingPanel extends JPanel {

    /** Role check boxes keyed by the role's authority name, in the order of the roles. */
    private final Map<String, JCheckBox> roleCheckBoxes = new LinkedHashMap<>();

    /**
     * Starts as private, with the multiple-items note and the field option hidden until the caller
     * asks for them.
     */
    public SharingPanel() {
        initComponents();
        privateRB.setSelected(true);
        multipleItemsL.setVisible(false);
        sharePrivateFieldsCB.setVisible(false);
        updateState();
    }

    /**
     * Sets the roles the items can be shared with.
     */
    public void setRoles(List<? extends GrantedAuthority> roles) {
        // Ticks are read before the boxes are dropped, so a role that stays in the new list stays
        // ticked: ticked {ADMIN} with new roles [ADMIN, USER] leaves ADMIN ticked and USER clear.
        Set<String> ticked = getTickedAuthorities();
        roleCheckBoxes.clear();
        rolesPanel.removeAll();
        for (GrantedAuthority role : roles) {
            JCheckBox cb = new JCheckBox(role.getAuthority());
            cb.setSelected(ticked.contains(role.getAuthority()));
            roleCheckBoxes.put(role.getAuthority(), cb);
            rolesPanel.add(cb);
        }
        // revalidate lays out the new boxes, and updateState gives them the enabled state of the
        // current mode.
        rolesPanel.revalidate();
        updateState();
    }

    /**
     * Shows the current sharing of the items.
     */
    public void setSharing(DFSharing sharing) {
        Set<String> authorities = new HashSet<>();
        for (GrantedSharingPrivilege privilege : sharing.getPrivileges()) {
            authorities.add(privilege.getAuthority());
        }
        // Boxes follow the sharing exactly, so boxes ticked before are cleared; authorities that
        // have no box are not shown.
        for (Map.Entry<String, JCheckBox> e : roleCheckBoxes.entrySet()) {
            e.getValue().setSelected(authorities.contains(e.getKey()));
        }
        (authorities.isEmpty() ? privateRB : sharedRB).setSelected(true);
        // Selecting a radio button from code fires no action event, so the mode listener does not
        // run and the enabled state has to be updated here.
        updateState();
    }

    /**
     * @return the sharing chosen by the user; private means no privileges
     */
    public DFSharing getSharing() {
        Set<GrantedSharingPrivilege> privileges = new HashSet<>();
        // In private mode the ticks are ignored; shared with nothing ticked also gives no
        // privileges, so both cases yield the same empty sharing.
        if (sharedRB.isSelected()) {
            for (String authority : getTickedAuthorities()) {
                privileges.add(new GrantedSharingPrivilege(authority));
            }
        }
        return new DFSharing(privileges);
    }

    /**
     * Tells the user that the sharing is set for all the selected items.
     */
    public void setForMultipleItems(boolean multiple) {
        multipleItemsL.setVisible(multiple);
    }

    /**
     * Views among the shared items: the fields they use can be shared together with them.
     */
    public void setViews(List<DFView> views) {
        // The option is shown and ticked whenever there are views; an empty list hides it and
        // clears it.
        sharePrivateFieldsCB.setVisible(!views.isEmpty());
        sharePrivateFieldsCB.setSelected(!views.isEmpty());
        updateState();
    }

    /**
     * @return true if the fields used by the shared views are to get the views' sharing too
     */
    public boolean sharePrivateField() {
        // All three conditions must hold: a hidden option, an unticked option or private mode each
        // give false.
        return sharePrivateFieldsCB.isVisible() && sharePrivateFieldsCB.isSelected() && sharedRB.isSelected();
    }

    private Set<String> getTickedAuthorities() {
        Set<String> result = new HashSet<>();
        for (Map.Entry<String, JCheckBox> e : roleCheckBoxes.entrySet()) {
            if (e.getValue().isSelected()) {
                result.add(e.getKey());
            }
        }
        return result;
    }

    private void updateState() {
        // In private mode the boxes are disabled, not cleared, so switching back to shared brings
        // the earlier ticks back.
        boolean shared = sharedRB.isSelected();
        for (JCheckBox cb : roleCheckBoxes.values()) {
            cb.setEnabled(shared);
        }
        sharePrivateFieldsCB.setEnabled(shared);
    }

    private void initComponents() {
        sharingGroup = new ButtonGroup();
        multipleItemsL = new JLabel();
        privateRB = new JRadioButton();
        sharedRB = new JRadioButton();
        jScrollPane1 = new JScrollPane();
        rolesPanel = new JPanel();
        sharePrivateFieldsCB = new JCheckBox();

        Mnemonics.setLocalizedText(multipleItemsL, NbBundle.getMessage(SharingPanel.class, "SharingPanel.multipleItemsL.text")); // NOI18N

        // One listener serves both radio buttons; it runs on user clicks and refreshes the enabled
        // state.
        ActionListener modeListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateState();
            }
        };
        // The button group keeps exactly one of private and shared selected.
        sharingGroup.add(privateRB);
        Mnemonics.setLocalizedText(privateRB, NbBundle.getMessage(SharingPanel.class, "SharingPanel.privateRB.text")); // NOI18N
        privateRB.addActionListener(modeListener);
        sharingGroup.add(sharedRB);
        Mnemonics.setLocalizedText(sharedRB, NbBundle.getMessage(SharingPanel.class, "SharingPanel.sharedRB.text")); // NOI18N
        sharedRB.addActionListener(modeListener);

        // Role boxes are stacked vertically inside the scroll pane, which scrolls when there are
        // many roles.
        rolesPanel.setLayout(new BoxLayout(rolesPanel, BoxLayout.Y_AXIS));
        rolesPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        jScrollPane1.setViewportView(rolesPanel);

        Mnemonics.setLocalizedText(sharePrivateFieldsCB, NbBundle.getMessage(SharingPanel.class, "SharingPanel.sharePrivateFieldsCB.text")); // NOI18N

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(multipleItemsL)
                    .addComponent(privateRB)
                    .addComponent(sharedRB)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(21, 21, 21)
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE))
                    .addComponent(sharePrivateFieldsCB))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(multipleItemsL)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(privateRB)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(sharedRB)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 140, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(sharePrivateFieldsCB)
                .addContainerGap())
        );
    }

    private JScrollPane jScrollPane1;
    private JLabel multipleItemsL;
    private JRadioButton privateRB;
    private JPanel rolesPanel;
    private JCheckBox sharePrivateFieldsCB;
    private JRadioButton sharedRB;
    private ButtonGroup sharingGroup;
}
