/*
 * Holds a billing account's code, its optional link to a customer account and its own taxable
 * person status, which is stored by enum constant name.
 */
package org.cyberix.model.billing;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.ManyToOne;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.TaxablePersonStatusEnum;
import org.cyberix.model.payments.CustomerAccount;

/**
 * A billing account, to which invoice lines are billed.
 */
@Entity
public class BillingAccount extends BaseEntity {

    private String code;

    /**
     * May be null, in which case the status lookup gives null when no own status is set.
     */
    @ManyToOne
    private CustomerAccount customerAccount;

    /**
     * May be null; BillingAccountService.getTaxablePersonStatus then falls back to the customer
     * behind the customer account, so a value set here always wins over the customer's.
     */
    @Enumerated(EnumType.STRING)
    private TaxablePersonStatusEnum taxablePersonStatus;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public CustomerAccount getCustomerAccount() {
        return customerAccount;
    }

    public void setCustomerAccount(CustomerAccount customerAccount) {
        this.customerAccount = customerAccount;
    }

    public TaxablePersonStatusEnum getTaxablePersonStatus() {
        return taxablePersonStatus;
    }

    public void setTaxablePersonStatus(TaxablePersonStatusEnum taxablePersonStatus) {
        this.taxablePersonStatus = taxablePersonStatus;
    }
}
