/*
 * Groups shared string constants: client property keys, each paired with its default value, the
 * charset name used for node data, and keys and values used in URL parameters.
 */
package com.ai.aif.csf.zookeeper.client.constants;

import java.util.regex.Pattern;

public interface ZkConstants {
    public interface ClientConst {
        public static final String zkTimeout = "zk.timeout";
        /**
         * Each default is stored as a String next to its key, so callers must parse it to a number
         * themselves.
         */
        public static final String zkTimeout_default = "4000";
        public static final String zkSessionTimeout = "zk.session.timeout";
        public static final String zkSessionTimeout_default = "40000";
        public static final String zkRetryTimes = "zk.retry.times";
        public static final String zkRetryTimes_default = "5";
        public static final String zkRetrySleepMs = "zk.retry.sleep.ms";
        public static final String zkRetrySleepMs_default = "1000";
    }

    public interface ZkDataCharset {
        public static final String UTF_8 = "UTF-8";
    }

    public interface URLConstants {
        public static final String BACKUP_KEY = "backup";
        public static final String DEFAULT_KEY_PREFIX = "default.";
        /**
         * Splits on one or more adjacent commas with any surrounding whitespace, so "a ,, b" gives
         * "a" and "b".
         */
        public static final Pattern COMMA_SPLIT_PATTERN = Pattern.compile("\\s*[,]+\\s*");
        public static final String LOCALHOST_KEY = "localhost";
        public static final String ANYHOST_KEY = "anyhost";
        public static final String GROUP_KEY = "group";
        public static final String VERSION_KEY = "version";
        public static final String INTERFACE_KEY = "interface";
        /** 0.0.0.0 任何IP都代表本机 **/
        public static final String ANYHOST_VALUE = "0.0.0.0";
    }
}
