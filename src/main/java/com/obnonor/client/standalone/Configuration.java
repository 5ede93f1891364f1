package com.obnonor.client.standalone;

/**
 * Reads the values of the standalone client's parameters.
 */
class Configuration {

    private Configuration() {
    }

    /**
     * Parses a time interval: a number of milliseconds, or a number followed by
     * "ms", "s", "m" or "h".
     *
     * @return the interval in milliseconds, or null for an empty text
     * @throws NumberFormatException if the text is no interval
     */
    static Long parseInterval(String text) {
        String value = text.trim().toLowerCase();
        if (value.length() == 0) {
            return null;
        }
        long factor = 1;
        if (value.endsWith("ms")) {
            value = value.substring(0, value.length() - 2);
        } else if (value.endsWith("s")) {
            factor = 1000;
            value = value.substring(0, value.length() - 1);
        } else if (value.endsWith("m")) {
            factor = 60000;
            value = value.substring(0, value.length() - 1);
        } else if (value.endsWith("h")) {
            factor = 3600000;
            value = value.substring(0, value.length() - 1);
        }
        return new Long(Long.parseLong(value.trim()) * factor);
    }
}
