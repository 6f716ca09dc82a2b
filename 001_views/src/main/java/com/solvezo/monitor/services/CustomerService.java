/*
 * Spring service giving the views list, get, save and delete for customers through
 * CustomerRepository.
 */
package com.solvezo.monitor.services;

import com.solvezo.monitor.data.Customer;
import com.solvezo.monitor.data.CustomerRepository;
import org.springframework.stereotype.Service;

@Service
public class CustomerService extends CrudService<Customer> {

    public CustomerService(CustomerRepository repository) {
        super(repository);
    }
}
