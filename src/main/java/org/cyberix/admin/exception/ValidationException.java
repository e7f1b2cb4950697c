package org.cyberix.admin.exception;

import jakarta.ejb.ApplicationException;

/**
 * A business validation failure, with the key of its message. It reaches EJB callers as it is.
 */
@ApplicationException
public class ValidationException extends RuntimeException {

    /**
     * Serializable through RuntimeException; this class adds only the message key to its state.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Callers and tests match on this key, not on the message text; it may be null.
     */
    private final String messageKey;

    public ValidationException(String message, String messageKey) {
        super(message);
        this.messageKey = messageKey;
    }

    public String getMessageKey() {
        return messageKey;
    }
}
