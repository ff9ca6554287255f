/*
 * Holds a user name and password for ZooKeeper digest authentication. toAuthString builds the
 * credential text, while toString leaves the password out, so printing a Passport shows only the
 * user.
 */
package com.ai.aif.csf.zookeeper.client.curator;

/**
 * digest认证信息：用户名与密码
 */
public class Passport {
    private final String user;
    private final String password;

    public Passport(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /**
     * digest认证串，格式为 user:password
     */
    public String toAuthString() {
        return user + ":" + password;
    }

    /**
     * 只打印用户名，不打印密码
     */
    @Override
    public String toString() {
        return "Passport{user='" + user + "'}";
    }
}
