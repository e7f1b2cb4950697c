package org.cyberix.model.billing;

import jakarta.persistence.Entity;

import org.cyberix.model.BaseEntity;

/**
 * An accounting article, the product or service an invoice line bills.
 */
@Entity
public class AccountingArticle extends BaseEntity {
}
