/*
 * Spring service giving the views list, get, save and delete for monitors through
 * MonitorRepository.
 */
package com.solvezo.monitor.services;

import com.solvezo.monitor.data.Monitor;
import com.solvezo.monitor.data.MonitorRepository;
import org.springframework.stereotype.Service;

@Service
public class MonitorService extends CrudService<Monitor> {

    public MonitorService(MonitorRepository repository) {
        super(repository);
    }
}
