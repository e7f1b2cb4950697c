package org.cyberix.model.payments;

import jakarta.persistence.Entity;

import org.cyberix.model.BaseEntity;

/**
 * An account operation template, referred to by invoice types.
 */
@Entity
public class OCCTemplate extends BaseEntity {
}
