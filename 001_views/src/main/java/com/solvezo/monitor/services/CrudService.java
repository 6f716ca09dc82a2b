/*
 * Generic base that each service extends with its own repository. Each of its four calls goes
 * straight to that JpaRepository, with Long ids and no added checks, so get's empty Optional marks
 * a missing row.
 */
package com.solvezo.monitor.services;

import org.springframework.data.jpa.repository.JpaRepository;

import java.util.List;
import java.util.Optional;

/**
 * The service calls that the views make, passed on to the entity's repository.
 */
public abstract class CrudService<T> {

    private final JpaRepository<T, Long> repository;

    protected CrudService(JpaRepository<T, Long> repository) {
        this.repository = repository;
    }

    public List<T> list() {
        return repository.findAll();
    }

    public Optional<T> get(Long id) {
        return repository.findById(id);
    }

    /**
     * Use the returned entity afterwards, since it carries the id and version the save assigned.
     */
    public T save(T entity) {
        return repository.save(entity);
    }

    public void delete(Long id) {
        repository.deleteById(id);
    }
}
