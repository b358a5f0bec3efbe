/*
 * Starts the log service: logging is set up through LogConfig first, then the Spring context boots
 * with web MVC, scheduling and caching enabled and servlet security auto-configuration excluded.
 */
package nc;

import nc.core.systemutil.configs.log.LogConfig;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@SpringBootApplication
@EnableAutoConfiguration(exclude = {SecurityAutoConfiguration.class})
@EnableWebMvc
@EnableScheduling
@EnableCaching
public class LogServiceApplication {
    public static void main(String[] args) {
        // Runs before SpringApplication.run so the logging setup is already in place while the
        // context starts.
        LogConfig.configure();
        SpringApplication.run(LogServiceApplication.class,
                args);
    }
}
