package com.im.ijc.core.api.renderers;

import com.chemaxon.ijc.form.api.renderers.Renderer;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.ijc.cf.api.CFClassifier;

/**
 * Factory for IJC renderers to be used in native IJC displaying workspace.
 * 
 */
public interface RendererFactory {

    enum RendererType {
        TableCell,          //whole data table
        Widget,             //mainly in forms designer or in "fixed fields" panel
        WidgetText,         //like Widget but textual only
        MolMatrix;          //data table with matrix output
    }
    
    /**
     * Scores returned by getSuitabilityFor: 0 means unsupported, 100 is the best choice, and 90
     * and 10 lie between.
     */
    int UNSUPPORTED = 0;
    int BEST_CHOICE = 100;
    int DEFAULT_SUPPORTED = 90;
    int DEFAULT_NOT_SUITABLE_BUT_STILL_POSSIBLE = 10;
    
    String getRendererTypeId();

    int getSuitabilityFor(DFField field, RendererType rendererType);

    //In case that this factory is suitable for more field types it should provide stable and predictable default settings.
    IJCWidgetTableCellRenderer createTableCellRenderer(DFField field);

    IJCWidgetRenderer createWidgetRenderer();

    IJCWidgetTextRenderer createWidgetTextRenderer();

    /**
     * These variants build renderers from a forms API Renderer model together with a schema and a
     * classifier.
     */
    IJCWidgetTableCellRenderer createTableCellRenderer(Renderer rend, DFSchema schema, CFClassifier cfClassifier);

    IJCWidgetRenderer createWidgetRenderer(Renderer rend, DFSchema schema, CFClassifier cfClassifier);

    IJCWidgetTextRenderer createWidgetTextRenderer(Renderer rend, DFSchema schema, CFClassifier cfClassifier);
}
