/*
 * Holds the VAT rate, the net and VAT amounts, the transaction count and the debit option for one
 * rate within a day and category, as plain mutable fields with no checks.
 */
package org.cyberix.service.ereporting;

import java.math.BigDecimal;

/**
 * The transactions of one day and category at one VAT rate.
 */
public class RateBucket {

    private BigDecimal vatRate;

    /**
     * The marshalling test expects amounts to be written at two decimals, rounded half up: 100.005
     * becomes 100.01 and 0.555 becomes 0.56.
     */
    private BigDecimal amountHT;

    private BigDecimal amountVAT;

    /**
     * A primitive, so it defaults to 0 rather than null; the report sums counts across rates, so 3
     * and 1 give 4.
     */
    private long transactionCount;

    /** VAT due on debits rather than on payments. */
    private boolean debitOption;

    public BigDecimal getVatRate() {
        return vatRate;
    }

    public void setVatRate(BigDecimal vatRate) {
        this.vatRate = vatRate;
    }

    public BigDecimal getAmountHT() {
        return amountHT;
    }

    public void setAmountHT(BigDecimal amountHT) {
        this.amountHT = amountHT;
    }

    public BigDecimal getAmountVAT() {
        return amountVAT;
    }

    public void setAmountVAT(BigDecimal amountVAT) {
        this.amountVAT = amountVAT;
    }

    public long getTransactionCount() {
        return transactionCount;
    }

    public void setTransactionCount(long transactionCount) {
        this.transactionCount = transactionCount;
    }

    public boolean isDebitOption() {
        return debitOption;
    }

    public void setDebitOption(boolean debitOption) {
        this.debitOption = debitOption;
    }
}
