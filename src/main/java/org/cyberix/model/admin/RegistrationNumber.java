package org.cyberix.model.admin;

import jakarta.persistence.Embeddable;
import jakarta.persistence.ManyToOne;

/**
 * A registration number of a seller, within the identification scheme of its ISO ICD.
 */
@Embeddable
public class RegistrationNumber {

    /**
     * Kept as a string so that leading zeros survive.
     */
    private String registrationNo;

    /**
     * Several numbers can share one IsoIcd row; the scheme is read from its code.
     */
    @ManyToOne
    private IsoIcd isoIcd;

    public String getRegistrationNo() {
        return registrationNo;
    }

    public void setRegistrationNo(String registrationNo) {
        this.registrationNo = registrationNo;
    }

    public IsoIcd getIsoIcd() {
        return isoIcd;
    }

    public void setIsoIcd(IsoIcd isoIcd) {
        this.isoIcd = isoIcd;
    }
}
