/*
 * Holds an invoice's status, its date with time of day, and its type; the status is stored by enum
 * constant name and the date as a timestamp.
 */
package org.cyberix.model.billing;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

import org.cyberix.model.BaseEntity;

/**
 * An invoice.
 */
@Entity
public class Invoice extends BaseEntity {

    /**
     * Stored as the constant name, so renaming a constant of InvoiceStatusEnum would leave
     * existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private InvoiceStatusEnum status;

    /**
     * Keeps the time of day, which is why the selection test places invoices at times such as
     * 23:59 to probe the period bounds.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date invoiceDate;

    @ManyToOne
    private InvoiceType invoiceType;

    public InvoiceStatusEnum getStatus() {
        return status;
    }

    public void setStatus(InvoiceStatusEnum status) {
        this.status = status;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public InvoiceType getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(InvoiceType invoiceType) {
        this.invoiceType = invoiceType;
    }
}
