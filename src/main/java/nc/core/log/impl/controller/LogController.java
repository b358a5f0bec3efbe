/*
 * Exposes the LogService contract as a REST controller, passing listing and field-name lookup
 * unchanged to the service bean of the same simple name in the impl package.
 */
package nc.core.log.impl.controller;

import java.util.List;

import nc.core.log.util.domain.log.LogFilter;
import nc.core.log.util.domain.log.LogList;
import nc.core.log.util.services.LogService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class LogController implements LogService {

    /**
     * Fully qualified because the implemented interface has the same simple name.
     */
    @Autowired
    private nc.core.log.impl.services.LogService logService;

    @Override
    public LogList list(@RequestBody LogFilter filter) {
        return logService.list(filter);
    }

    @Override
    public List<String> listLogFields() {
        return logService.listLogFields();
    }
}
