/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.util.ui;

import com.im.df.api.ddl.DFDataTree;
import java.util.Comparator;

public final class DFComparators {

    /** Orders data tree edges by the name of their destination entity, ignoring case. */
    public static final Comparator<DFDataTree.Edge> EDGE_DESTINATION_ASCENDING = new Comparator<DFDataTree.Edge>() {
        @Override
        public int compare(DFDataTree.Edge e1, DFDataTree.Edge e2) {
            return String.CASE_INSENSITIVE_ORDER.compare(destinationName(e1), destinationName(e2));
        }
    };

    private DFComparators() {
    }

    private static String destinationName(DFDataTree.Edge edge) {
        String name = edge.getDestination().getEntity().getName();
        return name == null ? "" : name;
    }
}
