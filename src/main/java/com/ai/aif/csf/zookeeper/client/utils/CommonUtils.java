/*
 * Converts between strings and bytes with the charset named by ZkConstants.ZkDataCharset.UTF_8 and
 * passes null through unchanged, so node data written by one method reads back with the other.
 */
package com.ai.aif.csf.zookeeper.client.utils;

import com.ai.aif.csf.zookeeper.client.constants.ZkConstants;

import java.nio.charset.Charset;

public class CommonUtils {
    private static final Charset CHARSET = Charset.forName(ZkConstants.ZkDataCharset.UTF_8);

    /**
     * 字符串转为字节，null返回null
     */
    public static byte[] getBytesFromStr(String str) {
        return str == null ? null : str.getBytes(CHARSET);
    }

    /**
     * 字节转为字符串，null返回null
     */
    public static String constructStrFromByte(byte[] bytes) {
        return bytes == null ? null : new String(bytes, CHARSET);
    }
}
