package com.im.ijc.core.nodes;

import com.im.df.api.ddl.DFRelationship;
import com.im.ijc.core.api.ui.FKInfo;
import com.im.ijc.core.api.ui.IndexInfo;

import java.beans.PropertyChangeListener;

import org.openide.nodes.Node;

/**
 * Common parent for all database related nodes. There are two main
 * subinterfaces, see them for details:
 * <ul>
 * <li>{@link Metadata}</li>
 * <li>{@link Structure}</li>
 * </ul>
 */
public interface DatabaseCookie extends Node.Cookie {
  /**
   * The property name used for node-type changes.
   */
  public static final String PROP_NODE_TYPE= "nodeType";

  public interface Metadata extends DatabaseCookie {
    static final String PROP_FOREIGN_KEY= "foreignKey";
    /**
     * The constant name is used as it stands; its value is the key "reverseForeignKey".
     */
    static final String PROP_REVRESE_FOREIGN_KEY= "reverseForeignKey";
    static final String PROP_RELATIONSHIP= "relationship";
    static final String PROP_INDEX= "index";
    static final String PROP_TRIGGER= "trigger";

    /**
     * @return forward referenced Foreign key info
     */
    FKInfo getForeignKey();

    /**
     * @return relationship this node represents
     */
    DFRelationship getRelationship();

    /**
     * @return index info wrapped by this node
     */
    IndexInfo getIndex();
    
    /**
     * @return reverse referenced Foreign key info
     */
    FKInfo getReverseForeignKey();
  }

  public interface Structure extends DatabaseCookie {

    TableChildren.TableInfo getTableInfo();
    ColumnChildren.ColumnInfo getColumnInfo();
  }

  /**
   * Tells which of the Type constants this node is, and so which subinterface its data comes from.
   */
  Type getNodeType();

  /**
   * The first five constants belong to Structure nodes and the rest to Metadata nodes; the
   * *_PARENT values are for grouping nodes, not for single objects.
   */
  static enum Type {
    // structure nodes:
    COLUMN, TABLE,
    FOREIGN_KEY,
    INDEX,
    TRIGGER,
    
    // metadata nodes:
    FIELD,
    ENTITY,
    RELATIONSHIP,
    FK_PARENT,
    INDEX_PARENT,
    RELATIONSHIP_PARENT,
    TRIGGER_PARENT,
  }

  /**
   * Listeners are added and removed through these methods, and the PROP_ constants are the
   * property names used.
   */
  void addPropertyChangeListener(PropertyChangeListener l);
  void removePropertyChangeListener(PropertyChangeListener l);
}
