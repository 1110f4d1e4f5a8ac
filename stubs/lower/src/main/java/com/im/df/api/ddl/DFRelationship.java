/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.ddl;

public interface DFRelationship extends DFItem {

    Direction getForward();

    Direction getReverse();

    Type getRelationshipType();

    enum Type {
        ONE_TO_ONE, ONE_TO_MANY, MANY_TO_ONE, MANY_TO_MANY
    }

    /** One direction of a relationship, from the source field to the destination field. */
    interface Direction {

        DFRelationship getOwner();

        DFField getSrcField();

        DFField getDestField();

        Type getType();

        boolean isForward();
    }
}
