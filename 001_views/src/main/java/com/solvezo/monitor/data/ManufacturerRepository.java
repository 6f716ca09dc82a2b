/*
 * Spring Data repository giving list, find, save and delete for manufacturers by Long id.
 */
package com.solvezo.monitor.data;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ManufacturerRepository extends JpaRepository<Manufacturer, Long> {
}
