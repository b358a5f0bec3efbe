/*
 * Service contract that the REST controller delegates to for filtered log listing and log field
 * names; listLogFieldsCachePut takes no input and returns nothing.
 */
package nc.core.log.impl.services;

import java.util.List;

import nc.core.log.util.domain.log.LogFilter;
import nc.core.log.util.domain.log.LogList;

public interface LogService {
    LogList list(LogFilter filter);
    List<String> listLogFields();
    void listLogFieldsCachePut();
}
