package org.cyberix.service.billing.impl;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.cyberix.model.TaxablePersonStatusEnum;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.payments.CustomerAccount;

/**
 * Service for billing accounts.
 */
@Stateless
public class BillingAccountService {

    @PersistenceContext
    private EntityManager entityManager;

    public EntityManager getEntityManager() {
        return entityManager;
    }

    /**
     * Resolves the taxable person status of a billing account: its own, else that of its
     * customer, else null.
     */
    public TaxablePersonStatusEnum getTaxablePersonStatus(BillingAccount billingAccount) {
        // Throws NullPointerException on a null account. The account's own status wins even when
        // its customer says otherwise.
        if (billingAccount.getTaxablePersonStatus() != null) {
            return billingAccount.getTaxablePersonStatus();
        }
        CustomerAccount customerAccount = billingAccount.getCustomerAccount();
        // With no customer account or no customer, the status is unresolved, the same as a
        // customer with no status.
        if (customerAccount == null || customerAccount.getCustomer() == null) {
            return null;
        }
        // May itself be null.
        return customerAccount.getCustomer().getTaxablePersonStatus();
    }
}
