/*
 * Names of system settings such as log retention in days.
 */
package nc.core.systemSettings.util.utils.enums;

public enum SystemSettingsEnum {
    LOG_STORE_DURATION_IN_DAYS
}
