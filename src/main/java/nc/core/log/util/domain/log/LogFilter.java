/*
 * Request body for listing logs: paging, sorting, a time range and conditions on field values.
 */
package nc.core.log.util.domain.log;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.domain.Sort;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class LogFilter {
    /**
     * 1 is the first page.
     */
    private int page;
    private int pageSize;
    /**
     * Null or empty gives an unsorted page in PageRequestUtils; sortDirection then goes unused.
     */
    private String sortField;
    private Sort.Direction sortDirection;
    private Date dateFrom;
    private Date dateTo;
    private Map<String, String> fields;
    private Map<String, List<Object>> fieldsIn;
    private boolean notUseRegex;
}
