/*
 * Spring service giving the views list, get, save and delete for manufacturers through
 * ManufacturerRepository.
 */
package com.solvezo.monitor.services;

import com.solvezo.monitor.data.Manufacturer;
import com.solvezo.monitor.data.ManufacturerRepository;
import org.springframework.stereotype.Service;

@Service
public class ManufacturerService extends CrudService<Manufacturer> {

    public ManufacturerService(ManufacturerRepository repository) {
        super(repository);
    }
}
