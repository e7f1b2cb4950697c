/*
 * Holds a seller's code, description and registration numbers as a persisted entity. The numbers
 * are stored as an element collection of embedded values, and each one refers to its ISO ICD
 * entry.
 */
package org.cyberix.model.admin;

import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.model.BaseEntity;

/**
 * A seller: the legal entity that issues invoices.
 */
@Entity
public class Seller extends BaseEntity {

    private String code;

    private String description;

    /**
     * Starts as an empty list, so numbers can be added through the getter of a new seller without
     * a null check; the setter replaces the whole list.
     */
    @ElementCollection
    private List<RegistrationNumber> registrationNumbers = new ArrayList<>();

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<RegistrationNumber> getRegistrationNumbers() {
        return registrationNumbers;
    }

    public void setRegistrationNumbers(List<RegistrationNumber> registrationNumbers) {
        this.registrationNumbers = registrationNumbers;
    }
}
