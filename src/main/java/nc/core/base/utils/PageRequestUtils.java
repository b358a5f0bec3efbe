/*
 * Builds a Spring Data PageRequest from a LogFilter; an empty or null sort field leaves it
 * unsorted.
 */
package nc.core.base.utils;

import nc.core.log.util.domain.log.LogFilter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

public class PageRequestUtils
{
    public static PageRequest newPageRequest(final LogFilter filter)
    {
        Sort sort = StringUtils.isEmpty(filter.getSortField()) ? Sort.unsorted()
                : Sort.by(filter.getSortDirection(), filter.getSortField());
        // Filter page 1 becomes zero-based index 0.
        return PageRequest.of(filter.getPage() - 1, filter.getPageSize(), sort);
    }
}
