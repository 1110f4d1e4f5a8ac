/* Stand-in for the absent conditional formatting module (com.im.ijc.cf.api): only the members the IJC core module calls. */
package com.im.ijc.cf.api;

/** A named set of bins (value ranges with their formatting) used for conditional formatting. */
public class CFBinSet {

    private String name;
    /** The classifier holding this bin set, told of edits; null for a loose copy. */
    CFClassifier owner;

    public CFBinSet(String name) {
        this.name = name;
    }

    /** A copy, so that edits of one do not show in the other. */
    public CFBinSet(CFBinSet other) {
        this.name = other.name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (!java.util.Objects.equals(this.name, name)) {
            this.name = name;
            if (owner != null) {
                owner.fireStateChanged();
            }
        }
    }

    /** A short HTML description of the bin set for previews. */
    public String getAsHTML() {
        return "<html><body><b>" + escape(name) + "</b></body></html>";
    }

    @Override
    public String toString() {
        return name;
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
