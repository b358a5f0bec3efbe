/*
 * Mutable log record carried in LogList, with Lombok accessors and an all-fields constructor.
 */
package nc.core.log.util.domain.log;

import java.util.Date;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class LogDetails {
    private String id;
    private String containerId;
    private String level;
    private String host;
    private String thread;
    private String app;
    private String shortMessage;
    /**
     * Date here, against LocalDateTime in the stored entity; id is a String, not an ObjectId.
     */
    private Date time;
    private String fullMessage;
    private String uuid;
    private Map<String, String> attributes;
    private String auctionProductIds;
}
