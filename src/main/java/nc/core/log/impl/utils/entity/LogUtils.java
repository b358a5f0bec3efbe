/*
 * Converts log entities into LogDetails objects, either singly or for a whole list. The list form
 * calls the single form for each entity and keeps the input order.
 */
package nc.core.log.impl.utils.entity;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nc.core.log.impl.entity.Log;
import nc.core.log.util.domain.log.LogDetails;

public class LogUtils
{

    public static LogDetails newLogDetails(final Log log){

        // The entity time is read as local date-time in the JVM's default zone and turned into a
        // Date.
        return new LogDetails(log.getId().toString(),
                log.getContainerId(), log.getLevel(), log.getHost(), log.getThread(),
                log.getApp(), log.getShortMessage(),  Date.from(log.getTime().atZone(ZoneId.systemDefault()).toInstant()), log.getFullMessage(), log.getUuid(),
                log.getAttributes(), log.getAuctionProductIds());
    }

    /**
     * An empty input list yields a new, empty list.
     */
    public static List<LogDetails> newLogDetails(final List<Log> logList) {
        List<LogDetails> logDetailsList = new ArrayList<>();
        for (Log log : logList) {
            logDetailsList.add(newLogDetails(log));
        }

        return logDetailsList;
    }

}
