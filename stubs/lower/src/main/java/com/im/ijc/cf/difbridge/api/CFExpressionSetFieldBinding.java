/* Stand-in for the absent conditional formatting module (com.im.ijc.cf.difbridge.api): only the members the IJC core module calls. */
package com.im.ijc.cf.difbridge.api;

/** The conditional formatting expressions bound to one field of a widget. */
public interface CFExpressionSetFieldBinding {
}
