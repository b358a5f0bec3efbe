package nc.core.systemutil.utils;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class MarkerUtils
{
    private static final Marker NC_MARKER = MarkerFactory.getMarker("NC");

    /**
     * @return the marker that the project's own log lines carry
     */
    public static Marker ncMarker()
    {
        return NC_MARKER;
    }
}
