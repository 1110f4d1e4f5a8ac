/*
 * Builds styled text documents for a field's values and shades the parts that matched the last
 * executed query. getDocument takes the parent's document and, if highlighting is enabled in the
 * list settings, passes it to highlightHits. highlightHits finds the matches through
 * findQueryHighlights and applies one background style to each match. findQueryHighlights collects
 * the text values used with this field in the query and hands each pattern to findSubstrings,
 * which records (offset, length) pairs.
 */
package com.im.ijc.core.api.renderers;

import com.google.common.collect.Lists;
import com.im.commons.Pair;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import com.im.df.api.dml.Operators;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.options.ListsManagementSettings;
import com.im.ijc.core.ui.editors.SingleLineEditorKit;

import java.awt.Color;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

public class QueryRendererHelper extends TextRendererHelper {

    private static final Logger LOG = Logger.getLogger(QueryRendererHelper.class.getName());

    private final boolean multiline;
    private final DFField field;
    private final DFTermExpression lastExecutedQuery;

    public QueryRendererHelper(IJCWidgetTextRenderer.TextFormatInfo tfi, DFTermExpression lastExecutedQuery, DFField field, boolean multiline) {
        super(tfi);
        this.multiline = multiline;
        this.lastExecutedQuery = lastExecutedQuery;
        this.field = field;
    }
    
    @Override
    public Document getDocument() {
        // The cast requires the parent helper to return a DefaultStyledDocument, because
        // highlightHits needs a StyledDocument.
        DefaultStyledDocument doc = (DefaultStyledDocument) super.getDocument();
        if(ListsManagementSettings.getQueryHighlighEnabled()){
            highlightHits(lastExecutedQuery, field, textFormatInfo.getBackground(), doc);        
        }
        return doc;
    }
    
    @Override
    public EditorKit getEditorKit() {
        // multi line text uses the default editor kit, single line text uses the configured alignment
        if(multiline){
            return super.getEditorKit();
        }
        return new SingleLineEditorKit(textFormatInfo.getHorizontalAlignment(), textFormatInfo.getVerticalAlignment());
    }
    
    public static void highlightHits(
        DFTermExpression lastExecutedQuery,
        DFField field,
        Color bgColor,
        StyledDocument doc
    ){
    
        StyleContext sc = new StyleContext();
        
        Style highlightStyle = sc.addStyle("Highlight", null);
        
        Color highlightColor = ListsManagementSettings.getQueryHighlightColor();
        
        // Use the highlight colour directly on a white background. On any other background it is
        // first mixed with that background, with weight 0.1.
        if(Color.WHITE.equals(bgColor)){
            StyleConstants.setBackground(highlightStyle, highlightColor);
        }else{
            StyleConstants.setBackground(highlightStyle, UIUtilities.mixColors(highlightColor, bgColor, 0.1f));        
        }
        
        try {
            String text = doc.getText(0, doc.getLength());
            for (Pair<Integer, Integer> pair : findQueryHighlights(lastExecutedQuery, field, text)) {
                // Passing false merges the background into the existing attributes instead of
                // replacing them, so fonts and colours are kept. Overlapping matches from
                // different patterns are simply styled again.
                doc.setCharacterAttributes(pair.first, pair.second, highlightStyle,
                                             false);            
            }        
        } catch (BadLocationException ex) {
            // A bad offset is only logged, and the document is still returned.
            LOG.log(Level.INFO, null, ex);
        }    
    } 
   
    protected static List<Pair<Integer, Integer>> findQueryHighlights(
            DFTermExpression lastExecutedQuery,
            DFField field,
            String text) {
        List<Pair<Integer, Integer>> result = Lists.newArrayList();
        List<DFTermExpression> expressions = DIFUtilities.findSimpleFieldUsagesInQuery(lastExecutedQuery, field);
        for (DFTermExpression expr : expressions) {
            DFOperator operator = expr.getOperator();
            // Only simple text operators give highlights. Expressions with other operators on the
            // field are skipped.
            if (operator instanceof Operators.SimpleTextOperator) {
                boolean caseInsensitive = Operators.isCaseInsensitive(expr.getOptions());
                @SuppressWarnings( { "rawtypes", "unchecked" })
                List<Object> values = (List) DFTermExpressions.getValues(expr);
                for (Object value : values) {
                    String pattern = value.toString();
                    if (Operators.LIKE.equals(operator) || Operators.NOT_LIKE.equals(operator)) {
                        // LIKE or NOT LIKE: match the parts between the % wildcards
                        String[] parts = pattern.split("%");
                        for (String part : parts) {
                            findSubstrings(result, text, part, caseInsensitive);
                        }
                    } else {
                        // substring matching
                        findSubstrings(result, text, pattern, caseInsensitive);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Appends every non-overlapping occurrence of pattern to result as a (start offset, length)
     * pair.
     */
    protected static void findSubstrings(List<Pair<Integer, Integer>> result, String text, String pattern,
            boolean caseInsensitive) {
        if (pattern.length() == 0) {
            // empty pattern highlights nothing
            return;
        }
        int patternLength = pattern.length();
        // For case-insensitive matching both strings are lowercased, so the offsets found are
        // offsets in the lowercased text.
        if (caseInsensitive) {
            text = text.toLowerCase();
            pattern = pattern.toLowerCase();
        }
        // The search resumes after the end of the previous match. For example, text abcabc with
        // pattern bc gives (1,2) and (4,2), while aaa with pattern aa gives only (0,2).
        for (int offset = text.indexOf(pattern); offset >= 0; offset = text.indexOf(pattern, offset + patternLength)) {
            result.add(Pair.of(offset, patternLength));
        }
    }
    
}
