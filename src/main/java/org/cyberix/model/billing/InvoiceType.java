/*
 * Links an invoice type to an account operation template that many types may share; it has no
 * state beyond this link and the inherited identifier.
 */
package org.cyberix.model.billing;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.payments.OCCTemplate;

/**
 * The type of an invoice, with its account operation template.
 */
@Entity
public class InvoiceType extends BaseEntity {

    @ManyToOne
    private OCCTemplate occTemplate;

    public OCCTemplate getOccTemplate() {
        return occTemplate;
    }

    public void setOccTemplate(OCCTemplate occTemplate) {
        this.occTemplate = occTemplate;
    }
}
