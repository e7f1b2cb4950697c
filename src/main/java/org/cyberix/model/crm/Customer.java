/*
 * Holds a customer's code and taxable person status; the status is stored by enum constant name.
 */
package org.cyberix.model.crm;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.TaxablePersonStatusEnum;

/**
 * A customer, owner of customer accounts.
 */
@Entity
public class Customer extends BaseEntity {

    private String code;

    /**
     * Serves as the fallback when a billing account has no status of its own; null here leaves the
     * status unresolved.
     */
    @Enumerated(EnumType.STRING)
    private TaxablePersonStatusEnum taxablePersonStatus;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public TaxablePersonStatusEnum getTaxablePersonStatus() {
        return taxablePersonStatus;
    }

    public void setTaxablePersonStatus(TaxablePersonStatusEnum taxablePersonStatus) {
        this.taxablePersonStatus = taxablePersonStatus;
    }
}
