package org.cyberix.model.billing;

import jakarta.persistence.Entity;

import org.cyberix.model.BaseEntity;

/**
 * A tax applied to invoice lines.
 */
@Entity
public class Tax extends BaseEntity {
}
