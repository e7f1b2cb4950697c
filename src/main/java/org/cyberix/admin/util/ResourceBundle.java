package org.cyberix.admin.util;

import jakarta.enterprise.context.ApplicationScoped;

/**
 * The application's messages, read from the messages bundle.
 */
@ApplicationScoped
public class ResourceBundle {

    public String getString(String key) {
        // Fully qualified because this class shadows java.util.ResourceBundle. A missing key
        // throws MissingResourceException.
        return java.util.ResourceBundle.getBundle("messages").getString(key);
    }
}
