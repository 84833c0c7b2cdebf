package app.time;

import config.AppConfig;

/**
 * Возвращает часовой пояс сервера из конфигурации.
 */
class ServerTimeZoneHelper {

    /**
     * Reads the "server_time_zone" config value as an int, with no fallback here.
     */
    static int getServerTimeZoneOffset() {
        return AppConfig.getInstance().getInt("server_time_zone");
    }
}
