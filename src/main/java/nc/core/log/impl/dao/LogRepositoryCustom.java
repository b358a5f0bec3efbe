/*
 * Declares the hand-written queries combined into LogRepository: field-key discovery, filtered
 * paging, filtered count and deletion by filter.
 */
package nc.core.log.impl.dao;

import java.util.List;

import nc.core.log.impl.entity.Log;
import nc.core.log.util.domain.log.LogFilter;

import org.springframework.data.domain.PageRequest;

public interface LogRepositoryCustom {
    List<String> listLogFieldsKeys();
    List<Log> list(PageRequest pageRequest, LogFilter filter);
    void deleteByFilter(LogFilter filter);
    Long count(LogFilter filter);
}
