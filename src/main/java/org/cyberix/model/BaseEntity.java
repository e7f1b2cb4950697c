package org.cyberix.model;

import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

/**
 * Base of the persisted model: a generated numeric identifier.
 */
@MappedSuperclass
public abstract class BaseEntity {

    /**
     * Null until the entity is persisted; the provider picks the generation strategy.
     */
    @Id
    @GeneratedValue
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
