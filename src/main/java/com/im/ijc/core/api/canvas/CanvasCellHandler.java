package com.im.ijc.core.api.canvas;

import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Map;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Interface to configure canvas component prior to rendering for cell for specific attribute. Implementing classes are found
 * through the Lookup registry.
 */
public interface CanvasCellHandler {
	
	/**
	 * Defaults to false, so a handler is never picked for a Java type unless it overrides this.
	 */
	default boolean supportsType(Class type) {
		return false;
	}

	/**
	 * Defaults to false, so a handler is never picked for a MIME type unless it overrides this.
	 */
	default boolean supportsMimeType(String mimeType) {
		return false;
	}
	
	/**
	 *
	 * @return default configuration Java Map in JSON format , null if no configuration
	 */
	default String getDefaultConfig() {
		// Null means the handler has no configuration, so setConfig has nothing to receive by
		// default.
		return null;
	}
	
	/**
	 *
	 * @param config configuration Java Map 
	 */
	default void setConfig(Map<String, Object> config) {
		
	 }
	
	/**
	 * Callback to call and setup object when cell rendered starts
	 * @param field field that shows on the column
	 */
	default void setField(DFField field) {
	}

	/**
	 * Callback to call and setup object when a result set is fetched
	 * @param dfrs resultset that is shown
	 */
	default void setResultSet(DFResultSet dfrs) {
	}
	
	/**
	 * called when field initial  value  set.
	 * @param value
	 * @return 
	 */
	default Object getValue(Object value) {
	  // Returns the value unchanged, so the renderer shows the raw cell value unless a handler
	  // converts it.
	  return value;
	  }
	
	/**
	 * called to get tooltip text 
	 * @param value
	 * @return 
	 */
	default String getToolTipText(Object value) {
	  return null;
	  }
	
	/**
	 * called to determine Background color of cell based in value
	 * @param value
	 * @return Color in RGB, or null to use default
	 */
	default Color getBackground(Object value) {
	   // Null keeps the renderer's default background.
	   return null;
	  }
	
	/**
	 * This is called when start rendering the cell
	 * @param g
	 * @param renderer
	 * @param avalue
	 */
	void onPaintComponent(Graphics g, DefaultTableCellRenderer renderer, Object avalue);
	
}
