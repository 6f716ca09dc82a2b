/*
 * Spring Data repository giving list, find, save and delete for monitors by Long id.
 */
package com.solvezo.monitor.data;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MonitorRepository extends JpaRepository<Monitor, Long> {
}
