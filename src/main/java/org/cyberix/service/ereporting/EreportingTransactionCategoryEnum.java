package org.cyberix.service.ereporting;

/**
 * E-reporting transaction categories: deliveries of goods (TLB1) and services (TPS1) subject to
 * VAT, transactions not taxable in France (TNT1) and transactions under the margin scheme (TMA1).
 */
public enum EreportingTransactionCategoryEnum {
    /**
     * Names are written into the report as they stand, so renaming one changes the output.
     */
    TLB1, TPS1, TNT1, TMA1
}
