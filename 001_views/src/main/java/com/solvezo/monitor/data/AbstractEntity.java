package com.solvezo.monitor.data;

import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Version;

/**
 * Generated id and optimistic-lock version shared by all entities. Saving a copy whose version is
 * older than the stored one raises ObjectOptimisticLockingFailureException. Two copies of the same
 * record are equal, so a combo box finds the bound item among freshly loaded ones.
 */
@MappedSuperclass
public abstract class AbstractEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Version
    private Integer version;

    public Long getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && id != null && id.equals(((AbstractEntity) obj).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : super.hashCode();
    }
}
