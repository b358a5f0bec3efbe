package nc.core.systemutil.configs;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Holds the settings: those of the Spring environment (command line, environment variables,
 * application properties).
 */
@Component
public class StaticParameters implements EnvironmentAware
{
    private static Environment environment;

    @Override
    public void setEnvironment(final Environment environment)
    {
        StaticParameters.environment = environment;
    }

    /**
     * @return the named setting, null when it is not set
     * @throws NumberFormatException when it is not a number
     */
    public static Integer getAsInt(final String name)
    {
        String value = environment.getProperty(name);
        return value == null ? null : Integer.valueOf(value);
    }
}
