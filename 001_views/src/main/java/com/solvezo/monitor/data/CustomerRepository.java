/*
 * Spring Data repository giving list, find, save and delete for customers by Long id.
 */
package com.solvezo.monitor.data;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CustomerRepository extends JpaRepository<Customer, Long> {
}
