/*
 * Keeps a widget-mode MassSpectrum in step with the form's result set. The spectrum of the first
 * selected root row is read as MSP text from the root entity's field named "Spectrum", and it is
 * reloaded on init, on row state or data changes, and before a row is printed. Mouse movement is
 * hit-tested against the painted bars and updates the highlighted line, with a repaint only when
 * that line changes. Paint calls draw whatever state is stored.
 */
package com.im.ijc.core.canvas;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.api.canvas.CanvasWidgetHandler;
import com.im.ijc.core.api.views.IJCWidget;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.JPanel;

public class MassSpectrumWidget implements CanvasWidgetHandler {

    /**
     * Matched by exact name; a root entity without such a field shows an empty plot.
     */
    private static final String FIELD_NAME = "Spectrum";

    private final MassSpectrum massSpectrum = new MassSpectrum(true);

    @Override
    public void onInit(IJCWidget widget, JPanel canvas, Map<String, Object> config) {
        canvas.setBackground(Color.white);
        List<List<Integer>> spectrum = getSpectrum(widget);
        massSpectrum.setSpectrum(spectrum);
    }

    @Override
    public void onVertexStateChange(IJCWidget widget, JPanel canvas) {
        repaint(widget, canvas);
    }

    @Override
    public void onEDPChange(IJCWidget widget, JPanel canvas) {
        repaint(widget, canvas);
    }

    private void repaint(IJCWidget widget, JPanel canvas) {
        List<List<Integer>> spectrum = getSpectrum(widget);
        massSpectrum.setSpectrum(spectrum);
        canvas.repaint();
    }

    /**
     * Only the first selected row is shown, and no selection gives an empty plot.
     */
    private static List<List<Integer>> getSpectrum(IJCWidget widget) {
        DFResultSet rs = widget.getForm().getResultSet();
        DFResultSet.VertexState rootVS = rs.getRootVertexState();
        List<? extends Comparable<?>> ids = rootVS.getSelectedRowsIds();
        if (ids.isEmpty()) {
            return Lists.newArrayList();
        }
        Comparable<?> rowId = ids.get(0);
        return getSpectrumForRow(rs, rowId);
    }

    private static List<List<Integer>> getSpectrumForRow(DFResultSet rs, Comparable<?> rowId) {
        DFEntity rootEntity = rs.getDataTree().getRootVertex().getEntity();
        // If several fields share the name, the first one in the list is used.
        Optional<DFField> dataFieldOpt = rootEntity.getFields().getItems().stream().filter(f -> FIELD_NAME.equals(f.getName())).findFirst();
        if (!dataFieldOpt.isPresent()) {
            return Lists.newArrayList();
        }
        DFField dataField = dataFieldOpt.get();
        DFResultSet.VertexState rootVS = rs.getRootVertexState();
        // Requests one row and one field; the returned row map is keyed by field id, which is why
        // the value is read with dataField.getId().
        Map<Comparable<?>, Map<String, Object>> data = rootVS.getData(Lists.newArrayList(rowId), Sets.newHashSet(dataField), DFEnvironmentRO.DEV_NULL);
        Iterator<Map<String, Object>> dataIter = data.values().iterator();
        if (dataIter.hasNext()) {
            Object value = dataIter.next().get(dataField.getId());
            return MassSpectrum.parseSpectrum(value, MassSpectrum.SpectrumFormat.MSP);
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public void onMouseMoved(IJCWidget widget, JPanel canvas, MouseEvent event) {
        int x = event.getX();
        int y = event.getY();
        int edge = massSpectrum.getEdge();
        List<Integer> selectedLine = massSpectrum.getSelectedLine();
        for (List<Integer> line: massSpectrum.getSpectrumLines(canvas)) {
            // A bar is hit within 3 pixels sideways, anywhere from the top inset down to its
            // bottom, so the empty column above a short bar counts too. The first match in
            // spectrum order wins.
            if (Math.abs(line.get(0) - x) < 4) {
                if (y >= edge && y <= line.get(2)) {
                    if (!line.equals(selectedLine)) {
                        massSpectrum.setSelectedLine(line);
                        canvas.repaint();
                    }
                    return;
                }
            }
        }
        // Over no bar, any highlight is cleared.
        if (selectedLine != null) {
            massSpectrum.setSelectedLine(null);
            canvas.repaint();
        }
    }

    @Override
    public void onMouseExited(IJCWidget widget, JPanel canvas, MouseEvent event) {
        if (massSpectrum.getSelectedLine() != null) {
            massSpectrum.setSelectedLine(null);
            canvas.repaint();
        }
    }

    @Override
    public void onPaintComponent(IJCWidget widget, JPanel canvas, Graphics g) {
        massSpectrum.draw(g, canvas);
    }

    @Override
    public void onPrintRow(IJCWidget widget, Comparable<?> rowId) {
        // Loads the given row instead of the selected one and does not repaint. The spectrum stays
        // until the next reload.
        DFResultSet rs = widget.getForm().getResultSet();
        List<List<Integer>> spectrum = getSpectrumForRow(rs, rowId);
        massSpectrum.setSpectrum(spectrum);
    }
}
