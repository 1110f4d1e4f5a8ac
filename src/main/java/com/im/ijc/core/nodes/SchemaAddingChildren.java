package com.im.ijc.core.nodes;

import com.im.commons.ui.spi.FilterNodeChildren;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import org.openide.nodes.CookieSet;
import org.openide.nodes.FilterNode;
import org.openide.nodes.Node;

/**
 * Wrapper for children nodes of hierarchy.
 * Each node is wrapped in a filter node that adds the
 * schema cookie to the cookies of the node. Children may
 * be arbitrarily nested, and the level of nesting is
 * recreated in the wrapped hierarchy.
 */
public class SchemaAddingChildren extends FilterNodeChildren {

   /**
    * Added to every wrapped node at every depth.
    */
   private SchemaProviderCookie dfSchema;

   SchemaAddingChildren(SchemaProviderCookie dfSchema, Node orig) {
      super(orig);
      this.dfSchema = dfSchema;
   }

   @Override
   protected Node copyNode(Node node) {
      // Identity check against the shared LEAF instance. Leaves stay leaves, and other nodes get
      // recursively wrapped children, so the nesting is rebuilt.
      if (node.getChildren() == org.openide.nodes.Children.LEAF) {
         return new SchemaAddingFilter(node, org.openide.nodes.Children.LEAF);
      } else {
         return new SchemaAddingFilter(node, new SchemaAddingChildren(dfSchema, node));
      }
   }

   /**
    * Called from each filter's constructor to fill its extra cookie set. Overriding it changes the
    * cookies of every wrapped node.
    */
   protected void addParentCookies(CookieSet cs) {
      cs.add(dfSchema);
   }

   public class SchemaAddingFilter extends FilterNode {

      CookieSet cookieSet = new CookieSet();

      SchemaAddingFilter(Node orig, org.openide.nodes.Children ch) {
         super(orig, ch);
         addParentCookies(cookieSet);
      }

      @Override
      public <T extends Cookie> T getCookie(Class<T> clazz) {
         // The original node's cookies win. The extra set is consulted only when the node itself
         // has no cookie of that class.
         T cake = super.getCookie(clazz);
         if (cake != null) {
            return cake;
         }
         return cookieSet.getCookie(clazz);
      }


   }
}
