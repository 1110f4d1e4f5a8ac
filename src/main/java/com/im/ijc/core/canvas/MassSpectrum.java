/*
 * Turns spectrum text into a list of integer pairs and draws them as vertical bars on a Swing
 * component. parseSpectrum builds the pairs and setSpectrum stores them. Both draw and
 * getSpectrumLines pass them through calcLines, using the component's current size and the inset,
 * so hit tests by callers line up with the painted bars. A line that callers mark as selected is
 * painted blue with its label, and the rest are painted red. Widget mode adds a wider inset, axis
 * labels and labels on tall peaks.
 */
package com.im.ijc.core.canvas;

import com.google.common.collect.Lists;

import groovy.json.JsonException;
import groovy.json.JsonSlurper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

public class MassSpectrum {

    public enum SpectrumFormat { JSON, MSP }

    /**
     * Full x range: a first value of 480 lands on the right end of the grid.
     */
    private static final double MAX_CHARGE = 480.0;
    /**
     * Spacing of the vertical grid lines and x labels, so 480 / 40 gives 12 columns.
     */
    private static final double DX_CHARGE = 40.0;
    /**
     * Full y range: a second value of 100 reaches the top of the grid.
     */
    private static final double MAX_MASS = 100.0;
    /**
     * Spacing of the horizontal grid lines and y labels, so 100 / 20 gives 5 rows.
     */
    private static final double DX_MASS = 20.0;

    private final boolean isWidget;
    /**
     * Inset in pixels between the component border and the grid on every side: 30 leaves room for
     * labels in widget mode, and 2 is used in a table cell.
     */
    private final int edge;

    private List<List<Integer>> spectrum = new ArrayList<>();
    /**
     * Set by callers to a [x, top, bottom, label] list or to null. draw matches it with equals, so
     * it only matches while the component size that produced it is unchanged.
     */
    private List<Integer> selectedLine = null;

    public MassSpectrum(boolean isWidget) {
        this.isWidget = isWidget;
        edge = isWidget ? 30 : 2;
    }

    /**
     * Non-String input, blank text and JSON that fails to parse all give an empty list. Parsed
     * JSON is cast without checking that its elements are integer pairs.
     */
    public static List<List<Integer>> parseSpectrum(Object value, SpectrumFormat format) {
        if (!(value instanceof String)) {
            return Collections.emptyList();
        }
        String txt = (String) value;
        if (txt.isBlank()) {
            return Collections.emptyList();
        }
        switch (format) {
            case JSON:
                try {
                    List<List<Integer>> spectrum = (List<List<Integer>>) new JsonSlurper().parseText(txt);
                    return spectrum;
                } catch (JsonException ex) {
                    return Collections.emptyList();
                }
            case MSP:
                return parseMSP(txt);
        }
        // Reached only for a format constant that has no case above.
        throw new AssertionError("Unknown format " + format);
    }

    /**
     * Each non-blank line needs at least two whitespace-separated numbers, and both are rounded:
     * "123.6 45.2" gives [124, 45]. Extra columns are ignored. A single bad line empties the whole
     * result instead of giving a partial one.
     */
    private static List<List<Integer>> parseMSP(String txt) {
        List<List<Integer>> spectrum = new ArrayList<>();
        // The optional CR before LF lets both CRLF and LF line ends split cleanly.
        String[] lines = txt.split("\\r?\\n");
        for (String line: lines) {
            if (line.isBlank()) {
                continue;
            }
            String[] numbers = line.trim().split("\\s+");
            try {
                double z = Double.parseDouble(numbers[0]);
                double m = Double.parseDouble(numbers[1]);
                int zi = (int) Math.round(z);
                int mi = (int) Math.round(m);
                spectrum.add(Lists.newArrayList(zi, mi));
            } catch (NumberFormatException | NullPointerException | ArrayIndexOutOfBoundsException ex) {
                return Collections.emptyList();
            }
        }
        return spectrum;
    }

    public int getEdge() {
        return edge;
    }

    public void setSpectrum(List<List<Integer>> spectrum) {
        this.spectrum = spectrum;
    }

    public List<Integer> getSelectedLine() {
        return selectedLine;
    }

    public void setSelectedLine(List<Integer> selectedLine) {
        this.selectedLine = selectedLine;
    }

    /**
     * Repeats draw's size arithmetic, so the returned segments are where the bars are painted at
     * the current size.
     */
    public List<List<Integer>> getSpectrumLines(JComponent canvas) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        // The extra 1 keeps the right and bottom border inside the component. For example, a width
        // of 300 in widget mode gives 300 - 60 - 1 = 239.
        int gridW = w - 2 * edge - 1;
        int gridH = h - 2 * edge - 1;
        return calcLines(spectrum, gridW, gridH, edge);
    }

    public void draw(Graphics g, JComponent canvas) {
        FontMetrics fontMetrics;
        String label;
        int labelW;
        int labelH;

        int w = canvas.getWidth();
        int h = canvas.getHeight();
        int gridW = w - 2 * edge - 1;
        int gridH = h - 2 * edge - 1;

        int nX = (int) (MAX_CHARGE / DX_CHARGE);
        int nY = (int) (MAX_MASS / DX_MASS);

        // The spacing keeps its fraction, so each tick sits where calcLines puts a peak of its value.
        double dx = (double) gridW / nX;
        double dy = (double) gridH / nY;
        g.setColor(new Color(224, 224, 224));
        // Starts at 1 because the left axis is drawn separately at x = edge, and i = nX reaches
        // the right end. Horizontal lines below skip both i = 0 and i = nY, where the bottom axis
        // lies.
        for (int i=1; i<=nX; i++) {
            int x = (int) (dx * i);
            g.drawLine(edge + x, edge + 1, edge + x, edge + gridH - 1);
        }
        for (int i=1; i<nY; i++) {
            int y = (int) (dy * i);
            g.drawLine(edge + 1, edge + y, edge + gridW - 1, edge + y);
        }
        g.setColor(Color.lightGray);
        g.drawLine(edge, edge, edge, edge + gridH);
        g.drawLine(edge, edge + gridH, edge + gridW, edge + gridH);

        if (isWidget) {
            g.setColor(Color.black);
            label = "Mass [m/z]";
            g.setFont(new Font("Arial", Font.PLAIN, 12));
            fontMetrics = g.getFontMetrics();
            labelH = fontMetrics.getHeight();
            labelW = fontMetrics.stringWidth(label);
            // Centres the title over the component with its baseline inside the top inset.
            g.drawString(label, w / 2 - labelW / 2, edge - labelH + 1);
            label = "0";
            g.setFont(new Font("Arial", Font.PLAIN, 10));
            fontMetrics = g.getFontMetrics();
            labelH = fontMetrics.getHeight();
            labelW = fontMetrics.stringWidth(label);
            // A single "0" at the origin serves both axes, placed left of the y axis and below the
            // x axis.
            g.drawString(label, edge - 2 - labelW, edge + gridH + labelH);
            for (int i=1; i<=nX; i++) {
                int x = (int) (dx * i);
                Integer charge = (int) (i * DX_CHARGE);
                label = charge.toString();
                labelW = fontMetrics.stringWidth(label);
                g.drawString(label, edge + x - labelW / 2, edge + gridH + labelH);
            }
            for (int i=1; i<=nY; i++) {
                // i counts up from the bottom, so i = nY gives y = 0 at the top with the label
                // 100.
                int y = (int) (dy * (nY - i));
                Integer mass = (int) (i * DX_MASS);
                label = mass.toString();
                labelW = fontMetrics.stringWidth(label);
                g.drawString(label, edge - 2 - labelW, edge + y + labelH / 2 - 2);
            }
        } else {
            // No axis labels in a cell, but the metrics are still needed for the selected line's
            // label.
            g.setFont(new Font("Arial", Font.PLAIN, 10));
            fontMetrics = g.getFontMetrics();
        }

        List<List<Integer>> spectrumLines = calcLines(spectrum, gridW, gridH, edge);
        // spectrumLines holds one entry per peak in the same order, so index i pairs each peak
        // with its segment. Peaks whose second value exceeds 10 get a permanent label.
        if (isWidget) {
            g.setColor(Color.black);
            int size = spectrum.size();
            for (int i=0; i<size; ++i) {
                Integer mass = spectrum.get(i).get(1);
                if (mass > 10) {
                    List<Integer> line = spectrumLines.get(i);
                    drawLabel(line, g, fontMetrics);
                }
            }
        }

        // The 2-pixel stroke goes on a copy, so the caller's Graphics keeps its own stroke. The
        // copy is disposed afterwards.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setStroke(new BasicStroke(2));
        for (List<Integer> line: spectrumLines) {
            if (line.equals(selectedLine)) {
                g2.setColor(Color.blue);
                drawLabel(line, g2, fontMetrics);
            } else {
                g2.setColor(Color.red);
            }
            int lineX = line.get(0);
            g2.drawLine(lineX, line.get(1), lineX, line.get(2));
        }
        g2.dispose();
    }

    /**
     * Centres the fourth element of line on the bar, 3 pixels above its top.
     */
    private static void drawLabel(List<Integer> line,
            Graphics g, FontMetrics fontMetrics) {
        String label = line.get(3).toString();
        int labelW = fontMetrics.stringWidth(label);
        g.drawString(label, line.get(0) - labelW / 2, line.get(1) - 3);

    }

    // Each line is [x, top y, bottom y, charge] in canvas coordinates.
    private static List<List<Integer>> calcLines(
            List<List<Integer>> spectrum, int gridW, int gridH, int edge) {
        List<List<Integer>> lines = new ArrayList<>();
        for (List<Integer> peak: spectrum) {
            Integer charge = peak.get(0);
            Integer mass = peak.get(1);
            // For example, gridW 239 and a first value of 240 give x = (int) (0.5 * 239) = 119.
            int x = (int) (charge / MAX_CHARGE * gridW);
            // Scaling by gridH - 2 puts a value of 100 at edge + 1, just under the top. A value of
            // 0 gives a zero-length segment at the bottom.
            int y = (int) (mass / MAX_MASS * (gridH - 2));
            int lineX = edge + x;
            int lineY1 = edge + gridH - 1 - y;
            int lineY2 = edge + gridH - 1;
            lines.add(Lists.newArrayList(lineX, lineY1, lineY2, charge));
        }
        return lines;
    }
}
