/** Stand-ins for the absent commons library. */
package com.im.commons;
