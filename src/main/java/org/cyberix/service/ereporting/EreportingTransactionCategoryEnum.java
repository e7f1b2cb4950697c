package org.cyberix.service.ereporting;

/**
 * E-reporting transaction categories: goods deliveries (TLB1), services (TPS1), transactions
 * outside the VAT scope (TNT1) and margin schemes (TMA1).
 */
public enum EreportingTransactionCategoryEnum {
    TLB1, TPS1, TNT1, TMA1
}
