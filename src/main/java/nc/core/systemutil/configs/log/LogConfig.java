package nc.core.systemutil.configs.log;

import org.slf4j.bridge.SLF4JBridgeHandler;

public class LogConfig
{
    /**
     * Routes java.util.logging into SLF4J, so that all of this process's log lines go one way.
     */
    public static void configure()
    {
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        SLF4JBridgeHandler.install();
    }
}
