/*
 * Serves paged log queries, caches the list of log field keys and purges old log records each
 * night. list turns the filter into a page request, fetches that page and the total match count
 * from the repository, and converts the entities into details. listLogFields caches its result in
 * logCache, and an hourly job writes a fresh result into that same entry, so the cached list is
 * refreshed without any eviction.
 */
package nc.core.log.impl.services.impl;

import java.util.Date;
import java.util.List;

import nc.core.base.utils.PageRequestUtils;
import nc.core.log.impl.dao.LogRepository;
import nc.core.log.impl.entity.Log;
import nc.core.log.impl.services.LogService;
import nc.core.log.impl.utils.entity.LogUtils;
import nc.core.log.util.domain.log.LogFilter;
import nc.core.log.util.domain.log.LogList;
import nc.core.systemSettings.util.utils.enums.SystemSettingsEnum;
import nc.core.systemutil.configs.StaticParameters;
import nc.core.systemutil.utils.DateUtils;
import nc.core.systemutil.utils.MarkerUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.interceptor.SimpleKey;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service("logService")
public class LogServiceImpl implements LogService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(LogServiceImpl.class);

    private static final String logCacheName = "logCache";

    @Autowired
    private LogRepository logRepository;

    @Autowired
    private CacheManager cacheManager;

    /**
     * The value -1 makes deletion opt-in: it is used when the setting cannot be parsed, and the
     * check below returns early for any value of zero or less.
     */
    private final static int DEFAULT_LOG_STORE_DURATION_IN_DAYS = -1;

    @Override
    public LogList list(final LogFilter filter)
    {
        PageRequest pageRequest = PageRequestUtils.newPageRequest(filter);
        List<Log> logList = logRepository.list(pageRequest, filter);
        return new LogList(filter.getPageSize(), logRepository.count(filter),
                LogUtils.newLogDetails(logList));
    }

    @Override
    @Cacheable(cacheNames = logCacheName)
    public List<String> listLogFields()
    {
        // Only the first call, or a call after the entry is gone, reaches the repository; other
        // calls return the cached list.
        return logRepository.listLogFieldsKeys();
    }

    @Override
    @Scheduled(fixedRate = 60 * 60 * 1000) // 1 hours
    public void listLogFieldsCachePut()
    {
        // listLogFields takes no arguments, so Spring caches its result under SimpleKey.EMPTY, and
        // writing to that key replaces the list callers get.
        cacheManager.getCache(logCacheName).put(SimpleKey.EMPTY, logRepository.listLogFieldsKeys());
    }

    /**
     * Delete old records
     */
    @Scheduled(cron="0 0 0 * * ?") // after midnight
    public void deleteOldRecords()
    {
        Integer deletionAfterDays = DEFAULT_LOG_STORE_DURATION_IN_DAYS;

        try {
            deletionAfterDays = StaticParameters.getAsInt(SystemSettingsEnum.LOG_STORE_DURATION_IN_DAYS.toString());
        } catch( NumberFormatException e){
            LOGGER.error(MarkerUtils.ncMarker(), "Failed to get LOG_STORE_DURATION_IN_DAYS setting from StaticParameters component. Using default value.", e);
        }

        // A null value from the parameters and any non-positive setting both leave every record in
        // place.
        if(deletionAfterDays == null || deletionAfterDays <= 0){
            // log records won't be deleted
            return;
        }

        Date date = DateUtils.now();
        // For example, a setting of 30 turns the current time into a cutoff 30 days earlier.
        date = DateUtils.addDays(date, -deletionAfterDays);
        logRepository.deleteByFilter(new LogFilter( 1, Integer.MAX_VALUE, null, null, null, date, null, null, true));
    }
}
