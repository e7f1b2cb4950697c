/*
 * Ties one invoice line to its seller, invoice, tax, accounting article and billing account. Each
 * of these is a many-to-one link, so many lines can share any of them.
 */
package org.cyberix.model.billing;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.admin.Seller;

/**
 * A line of an invoice.
 */
@Entity
public class InvoiceLine extends BaseEntity {

    /**
     * Lines are matched to a seller through this field, since Invoice carries no seller.
     */
    @ManyToOne
    private Seller seller;

    @ManyToOne
    private Invoice invoice;

    @ManyToOne
    private Tax tax;

    @ManyToOne
    private AccountingArticle accountingArticle;

    /**
     * Can be null; the selection test expects a line without a billing account to be left out of
     * the report without raising an unset status flag.
     */
    @ManyToOne
    private BillingAccount billingAccount;

    public Seller getSeller() {
        return seller;
    }

    public void setSeller(Seller seller) {
        this.seller = seller;
    }

    public Invoice getInvoice() {
        return invoice;
    }

    public void setInvoice(Invoice invoice) {
        this.invoice = invoice;
    }

    public Tax getTax() {
        return tax;
    }

    public void setTax(Tax tax) {
        this.tax = tax;
    }

    public AccountingArticle getAccountingArticle() {
        return accountingArticle;
    }

    public void setAccountingArticle(AccountingArticle accountingArticle) {
        this.accountingArticle = accountingArticle;
    }

    public BillingAccount getBillingAccount() {
        return billingAccount;
    }

    public void setBillingAccount(BillingAccount billingAccount) {
        this.billingAccount = billingAccount;
    }
}
