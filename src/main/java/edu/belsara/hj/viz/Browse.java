/*
 * Opens a URI in the default browser through java.awt.Desktop, or prints it to standard output
 * when desktop browsing is unavailable.
 */
package edu.belsara.hj.viz;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

public class Browse {
    public static void openBrowser(URI uri) throws IOException {
        boolean launched = false;
        if (Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            // The assignment records whether BROWSE is supported, so an unsupported action falls
            // through to the print below.
            if (launched = desktop.isSupported(Desktop.Action.BROWSE)) {
                desktop.browse(uri);
            }
        }
        // Just print URL if browser cannot be launched
        if (!launched) {
            System.out.println(uri.toString());
        }
    }
}
