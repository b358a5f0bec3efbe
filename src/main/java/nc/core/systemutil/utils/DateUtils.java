/*
 * Commons Lang date helpers, plus now() returning the current time.
 */
package nc.core.systemutil.utils;

import java.util.Date;

public class DateUtils extends org.apache.commons.lang3.time.DateUtils
{
    public static Date now()
    {
        return new Date();
    }
}
