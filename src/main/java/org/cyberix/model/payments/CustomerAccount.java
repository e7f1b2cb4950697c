package org.cyberix.model.payments;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.crm.Customer;

/**
 * A customer account, between a customer and its billing accounts.
 */
@Entity
public class CustomerAccount extends BaseEntity {

    /**
     * May be null; a billing account's status then resolves to null, as if unset.
     */
    @ManyToOne
    private Customer customer;

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }
}
