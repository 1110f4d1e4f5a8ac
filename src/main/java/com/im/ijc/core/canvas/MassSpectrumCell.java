/*
 * Hooks the plot into table cells for the type "text/mass-spectrum". getValue parses MSP text into
 * pairs, and onPaintComponent loads any List value into one shared non-widget MassSpectrum and
 * draws it on the cell.
 */
package com.im.ijc.core.canvas;

import com.im.ijc.core.api.canvas.CanvasCellHandler;

import java.awt.Graphics;
import java.util.List;

import javax.swing.table.DefaultTableCellRenderer;

public class MassSpectrumCell implements CanvasCellHandler {

    private final MassSpectrum massSpectrum = new MassSpectrum(false);

    @Override
    public boolean supportsMimeType(String type) {
        return "text/mass-spectrum".equals(type);
    }

    @Override
    public Object getValue(Object value) {
        return MassSpectrum.parseSpectrum(value, MassSpectrum.SpectrumFormat.MSP);
    }

    @Override
    public void onPaintComponent(Graphics g, DefaultTableCellRenderer cell, Object value) {
        // Any other value leaves the cell with no plot.
        if (value instanceof List<?>) {
            List<List<Integer>> spectrum = (List<List<Integer>>) value;
            massSpectrum.setSpectrum(spectrum);
            massSpectrum.draw(g, cell);
        }
    }
}
