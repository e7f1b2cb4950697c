package org.cyberix.model.admin;

import jakarta.persistence.Entity;

import org.cyberix.model.BaseEntity;

/**
 * An ISO 6523 International Code Designator entry, such as 0002 for SIREN.
 */
@Entity
public class IsoIcd extends BaseEntity {

    /**
     * A string, so leading zeros count: "0002" and "2" are different codes.
     */
    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
