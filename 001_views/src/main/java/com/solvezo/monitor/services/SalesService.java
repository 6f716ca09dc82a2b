/*
 * Spring service giving the views list, get, save and delete for sales through SalesRepository.
 */
package com.solvezo.monitor.services;

import com.solvezo.monitor.data.Sales;
import com.solvezo.monitor.data.SalesRepository;
import org.springframework.stereotype.Service;

@Service
public class SalesService extends CrudService<Sales> {

    public SalesService(SalesRepository repository) {
        super(repository);
    }
}
