/* Stand-in for the program's start-page module: at start (layer Modules/Start, after the projects are reopened)
   runs the URL stored as the start page ("open on start"), when the start page is the URL variant. */
package com.im.ijc.stubs.upper.url;

import com.im.ijc.core.api.ui.StartupWindow;
import com.im.ijc.core.api.url.URLContentFactory;
import java.net.MalformedURLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class StartupURLOpener implements Runnable {

    @Override
    public void run() {
        StartupWindow sw = StartupWindow.getInstance();
        String url = sw.getPreferedUrl();
        if (sw.getPrefered() != StartupWindow.Variant.URL || url == null) {
            return;
        }
        try {
            URLContentFactory.getDefault().createURLContent(url).execute();
        } catch (MalformedURLException ex) {
            Logger.getLogger(StartupURLOpener.class.getName()).log(Level.INFO, "Start page URL not usable: " + url, ex);
        }
    }
}
