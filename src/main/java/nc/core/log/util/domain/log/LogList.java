/*
 * One page of log details, its page size and the total matching count.
 */
package nc.core.log.util.domain.log;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class LogList {
    private int pageSize;
    private Long total;
    private List<LogDetails> logs;
}
