/*
 * HTTP contract of the log service: POST /log/list returns a filtered page, GET /log/fields the
 * known field names.
 */
package nc.core.log.util.services;

import java.util.List;

import nc.core.log.util.domain.log.LogFilter;
import nc.core.log.util.domain.log.LogList;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;

public interface LogService {
    @PostMapping("/log/list")
    LogList list(LogFilter filter);

    @GetMapping("/log/fields")
    List<String> listLogFields();
}
