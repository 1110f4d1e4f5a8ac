/*
 * Runs the R-group table wizard steps in the order of the given panel list and defines the
 * property keys through which those steps share values in the WizardDescriptor. The first step
 * writes schema, entity, data tree, row, format and ID settings; the additional-fields step reads
 * the vertex state and stores its chosen fields.
 */
package com.im.ijc.core.wizards.rgrouptable;

import java.util.List;

import org.openide.WizardDescriptor;

public class RGroupTableWizardIterator 
                    extends WizardDescriptor.ArrayIterator<WizardDescriptor>  {

        public static final String PROP_SCHEMA = "rGroupTableSchema";
        public static final String PROP_ENTITY_NAME = "rGroupTableEntityName";
        public static final String PROP_ALL_ROWS = "rGroupTableAddAllRows";
        public static final String PROP_DT_NAME = "rGroupTableDataTreeName";
        public static final String PROP_DT_DESCRIPTION = "rGroupTableDataTreeDescription";
        public static final String PROP_VERTEX_STATE = "rGroupTableVertexState";
        public static final String PROP_ADDITIONAL_FIELDS = "rGroupTableAdditionalFields";
        public static final String PROP_RG_FORMAT = "rGroupTableFormat";
        /**
         * Set by the first step's validation to true when the entered format cannot be shown by
         * the structure renderer.
         */
        public static final String PROP_RG_TEXT_RENDERER = "rGroupTextRenderer";
        public static final String PROP_GENERATE_RG_IDS = "rGroupGenerateIds";
        
        
	public RGroupTableWizardIterator(List<WizardDescriptor.Panel<WizardDescriptor>> panels) {
            super(panels);
        }
}
