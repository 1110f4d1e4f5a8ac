/** Stand-ins for the program's modules above the core module: views and widgets, projects, URL content, renderers. */
package com.im.ijc.stubs.upper;
