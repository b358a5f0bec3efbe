/*
 * MongoDB document for one stored log record in the logs collection; Lombok adds getters and a
 * constructor for the final fields.
 */
package nc.core.log.impl.entity;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

@Getter
@RequiredArgsConstructor
@Document(collection = "logs")
public class Log {
    private final ObjectId id;
    private final String containerId;
    private final String level;
    private final String host;
    private final String thread;
    private final String app;
    private final String shortMessage;
    private final LocalDateTime time;
    private final String fullMessage;
    private final String uuid;
    private final String auctionProductIds;
    /**
     * Initialized here, so the generated constructor takes no parameter for it and every record
     * starts with an empty map.
     */
    private final Map<String, String> attributes = new HashMap<>();
}
