package com.im.ijc.core.nodes;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;

import org.openide.nodes.Node;

/**
 * Cookie for nodes which can be promoted to DFEntity.
 */
public interface PromotableToEntity extends Node.Cookie {

   void promoteToEntity();
   boolean isPromoted();
   DFEntity getEntity();
   DFSchema getSchema();

}
