package org.cyberix.model;

/**
 * Whether a customer or billing account is a taxable person for VAT purposes.
 */
public enum TaxablePersonStatusEnum {
    /**
     * Stored by name in Customer and BillingAccount, so renaming a constant breaks existing rows.
     */
    NON_TAXABLE_PERSON, TAXABLE_PERSON
}
