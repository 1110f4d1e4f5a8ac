/*
 * Groups small setter and getter interfaces that a renderer model can implement to receive the
 * entity, result set, field, conditional formatting or renderer object it works with.
 */
package com.im.ijc.core.api.renderers;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.cf.difbridge.api.CFExpressionSetFieldBinding;

import java.util.List;
import java.util.Map;

/**
 * Bindings common to more renderers models.
 * @see IJCWidgetRenderer
 * @see IJCWidgetTableCellRenderer
 */
public interface RenderersBinding {
    
    /**
     * Lets a renderer be given the entity whose data it shows.
     */
    public static interface Entity{
        public void setEntity(DFEntity entity);
        public DFEntity getEntity();
    }

    /**
     * Lets a renderer be given the result set it reads values from.
     */
    public static interface ResultSet{
        public void setResultSet(DFResultSet resultSet);
        public DFResultSet getResultSet();
    }

    /**
     * Bundles the classifier and conditional-formatting binding. The renderer lists the fields its
     * formatting needs, and their values are then supplied by name. useCF switches the classifier
     * on or off.
     */
    public static interface Classifier{
        public void setClassifier(CFClassifier cfClassifier);
        public CFClassifier getClassifier();
        public void setConditionalFormatting(CFExpressionSetFieldBinding binding);
        public CFExpressionSetFieldBinding getConditionalFormatting();
        public List<? extends DFField> getFieldsRequiredForCF();
        public void setCFFieldsValues(Map<String, Object> fieldValues);
        public void useCF(boolean useClassifier);
    }
    

    /**
     * Lets a renderer be bound to the single field it displays.
     */
    public static interface Field{

        public void setField(final DFField field);
        
        public DFField getField();
        
    }
    
    /**
     * Accepts a renderer object of any type, since the parameter is an Object.
     */
    public static interface Renderer{

        public void setRenderer(final Object renderer);
        
    }
    
}
