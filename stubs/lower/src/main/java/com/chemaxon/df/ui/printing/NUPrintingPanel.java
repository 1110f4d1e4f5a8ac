/* Stand-in for the absent printing UI of the data framework (com.chemaxon.df.ui.printing): only the members the IJC core module calls. */
package com.chemaxon.df.ui.printing;

import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Edits n-up printing (several pages per sheet): columns, rows (-1: as many as fit) and the print
 * order ("Vertical" or "Horizontal"). Every edit fires a ChangeEvent.
 */
public class NUPrintingPanel extends JPanel {

    public static final String ORDER_VERTICAL = "Vertical";
    public static final String ORDER_HORIZONTAL = "Horizontal";

    private final JSpinner columns;
    private final JSpinner rows;
    private final JComboBox<String> order = new JComboBox<>(new String[]{ORDER_VERTICAL, ORDER_HORIZONTAL});
    private final EventListenerList listeners = new EventListenerList();

    public NUPrintingPanel(int columnCount, int rowCount, String printOrder) {
        super(new FlowLayout(FlowLayout.LEADING));
        setBorder(BorderFactory.createTitledBorder("Pages per sheet"));
        columns = new JSpinner(new SpinnerNumberModel(Math.max(1, columnCount), 1, 100, 1));
        rows = new JSpinner(new SpinnerNumberModel(Math.max(-1, rowCount), -1, 100, 1));
        order.setSelectedItem(ORDER_HORIZONTAL.equals(printOrder) ? ORDER_HORIZONTAL : ORDER_VERTICAL);
        add(new JLabel("Columns"));
        add(columns);
        add(new JLabel("Rows (-1: as many as fit)"));
        add(rows);
        add(new JLabel("Order"));
        add(order);
        columns.addChangeListener(e -> changed());
        rows.addChangeListener(e -> changed());
        order.addActionListener(e -> changed());
    }

    public int getColumnCount() {
        return ((Number) columns.getValue()).intValue();
    }

    public int getRowCount() {
        return ((Number) rows.getValue()).intValue();
    }

    public String getPrintOrder() {
        return (String) order.getSelectedItem();
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(ChangeListener.class, l);
    }

    private void changed() {
        ChangeEvent ev = new ChangeEvent(this);
        for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
            l.stateChanged(ev);
        }
    }
}
