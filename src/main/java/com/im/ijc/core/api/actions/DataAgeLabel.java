package com.im.ijc.core.api.actions;

import com.im.commons.ui.UIUtilities;
import com.im.df.api.dml.DFResultSet;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.openide.util.NbBundle;

class DataAgeLabel extends VertexStateAwareComponent {

    /**
     * There is a single DataAgeLabel component on one toolbar but this label
     * component is associated with different instances of
     * {@link DFResultSet.VertexState} it can get updated according to the active
     * visualization window. This variable stores the time of the last IDs
     * change associated with each vertex state.
     */
    private static final Map<DFResultSet.VertexState, Long> LAST_IDS_CHANGE = new HashMap<DFResultSet.VertexState, Long>();
    private final Timer timer;
    private final JLabel comp;
    private DFResultSet.VertexState vs;

    DataAgeLabel() {
        UIUtilities.checkEDT();
        comp = new JLabel() {
            @Override
            public void addNotify() {
                super.addNotify();
                // The timer ticks only while the label is shown, and removeNotify stops it. The
                // timer exists before addNotify can run, because the label is added to a container
                // only after construction.
                if (isShowing()) {
                    timer.start();
                }
            }

            @Override
            public void removeNotify() {
                super.removeNotify();
                timer.stop();
            }
        };
        comp.setPreferredSize(new Dimension(70, 20));
        comp.setMaximumSize(comp.getPreferredSize());
        comp.setHorizontalAlignment(SwingConstants.CENTER);
        comp.setFont(new Font(comp.getFont().getName(), Font.PLAIN, 12));
        timer = new Timer(1000, new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                updateComponent();
            }
        });
        init();
    }

    /**
     *
     * @return data age component
     */
    @Override
    Component getComponent() {
            return comp;
        }

    @Override
    void updateComponent(DFResultSet.VertexState vs,
            EventType eventType) {
        // changes in IDs have an effect on age
        this.vs = vs;
        // && binds tighter than ||. An IDS event therefore always resets the age, while a NODES
        // event records a time only the first time a non-null state is seen.
        if (eventType == EventType.IDS || eventType == EventType.NODES && vs != null && !LAST_IDS_CHANGE.containsKey(vs)) {
            // a map will avoid duplicates and allows searching by OBJECT
            LAST_IDS_CHANGE.put(vs, System.currentTimeMillis());
        }
        updateComponent();
    }

    /**
     * The timer will call this to update component text.
     */
    private void updateComponent() {
        UIUtilities.checkEDT();
        String text, tooltipText;
        // With no state, or no recorded change for it, the unknown-age text is shown.
        if (vs == null || LAST_IDS_CHANGE.get(vs) == null) {
            text = NbBundle.getMessage(DataAgeLabel.class, "FMT_UnknownAge");
            tooltipText = NbBundle.getMessage(DataAgeLabel.class, "MSG_UnknownAgeTooltip");
        } else {
            // For example, 65000 ms elapsed is formatted with the bundle's FMT_DataAge pattern.
            text = DurationFormatUtils.formatDuration(System.currentTimeMillis() - LAST_IDS_CHANGE.get(vs), NbBundle.getMessage(DataAgeLabel.class, "FMT_DataAge"));
            tooltipText = NbBundle.getMessage(DataAgeLabel.class, "MSG_DataAgeFor", vs.getResultSet().getDataTree().getName());
        }
        comp.setText(text);
        comp.setToolTipText(tooltipText);
    }
}
