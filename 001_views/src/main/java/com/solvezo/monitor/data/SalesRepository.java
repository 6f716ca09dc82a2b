/*
 * Spring Data repository giving list, find, save and delete for sales by Long id.
 */
package com.solvezo.monitor.data;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SalesRepository extends JpaRepository<Sales, Long> {
}
