package org.cyberix.model.billing;

/**
 * Status of an invoice.
 */
public enum InvoiceStatusEnum {
    /**
     * Stored by name; only VALIDATED invoices are reported.
     */
    DRAFT, VALIDATED
}
