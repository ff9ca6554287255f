/*
 * Keeps one shared CuratorZkClient per ZooKeeper connection string, so every caller naming the
 * same set of servers gets the same client. The shorter getInstance overloads fill in defaults
 * from ClientConst and DEFAULT_REFRESH_INTERVAL and all lead to the seven-argument version. That
 * version normalises the connection string and creates the client under a lock if none is cached.
 * It then checks that the caller's passport matches the cached client's passport before returning
 * it.
 */
package com.ai.aif.csf.zookeeper.client.instance;

import com.ai.aif.csf.zookeeper.client.cache.container.StringLockers;
import com.ai.aif.csf.zookeeper.client.constants.ZkConstants.ClientConst;
import com.ai.aif.csf.zookeeper.client.curator.CuratorZkClient;
import com.ai.aif.csf.zookeeper.client.curator.Passport;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class ZkClientHolder {

	/**
	 * Refresh interval handed to CuratorZkClient when the caller supplies none.
	 */
	public static final int DEFAULT_REFRESH_INTERVAL = -1;
	/**
	 * Keyed by the normalised connection string; this class only adds entries and never removes
	 * them.
	 */
	private static final ConcurrentHashMap<String, CuratorZkClient> CLIENTS = new ConcurrentHashMap<String, CuratorZkClient>();
	private static final StringLockers LOCKERS = new StringLockers();

	public static CuratorZkClient getInstance(String connectionStr) {
		return  getInstance(connectionStr,DEFAULT_REFRESH_INTERVAL);
	}

	public static CuratorZkClient getInstance(String connectionStr, Passport passport) {
		return  getInstance(connectionStr,DEFAULT_REFRESH_INTERVAL, passport);
	}

	public static CuratorZkClient getInstance(String connectionStr,
			int refreshInterval) {
		// The defaults are stored as strings and parsed on every call, so a non-numeric default
		// would throw NumberFormatException here.
		return getInstance(connectionStr,
				Integer.parseInt(ClientConst.zkTimeout_default),
				Integer.parseInt(ClientConst.zkSessionTimeout_default),
				Integer.parseInt(ClientConst.zkRetryTimes_default),
				Integer.parseInt(ClientConst.zkRetrySleepMs_default),
				refreshInterval,null);
	}

	public static CuratorZkClient getInstance(String connectionStr,
			int refreshInterval, Passport passport) {
		return getInstance(connectionStr,
				Integer.parseInt(ClientConst.zkTimeout_default),
				Integer.parseInt(ClientConst.zkSessionTimeout_default),
				Integer.parseInt(ClientConst.zkRetryTimes_default),
				Integer.parseInt(ClientConst.zkRetrySleepMs_default),
				refreshInterval,passport);
	}

	public static CuratorZkClient getInstance(String connectionStr,
			int connectionTimeOut, int sessionTimeOut, int retryTimes, int retryMs) {
		return getInstance(connectionStr, connectionTimeOut, sessionTimeOut,
				retryTimes, retryMs, DEFAULT_REFRESH_INTERVAL,null);
	}

	public static CuratorZkClient getInstance(String connectionStr,
			int connectionTimeOut, int sessionTimeOut, int retryTimes,
			int retryMs, Passport passport) {
		return getInstance(connectionStr, connectionTimeOut, sessionTimeOut,
				retryTimes, retryMs, DEFAULT_REFRESH_INTERVAL,passport);
	}
	
	public static CuratorZkClient getInstance(String connectionStr,
			int connectionTimeOut, int sessionTimeOut, int retryTimes,
			int retryMs, int refreshInterval, Passport passport) {
		// A null or empty string is rejected before any splitting is attempted.
		if (StringUtils.isEmpty(connectionStr)) {
			throw new RuntimeException("zookeeper连接字符串为空");
		}
		// Server order and spacing do not change the key: " b:2181, a:2181" loses its spaces,
		// splits to [b:2181, a:2181], sorts to [a:2181, b:2181] and joins to "a:2181,b:2181".
		// Adjacent commas give no empty token, so "a,,b" also becomes "a,b".
		String[] ss = StringUtils.split(
				StringUtils.replace(connectionStr, " ", ""), ",");
		Arrays.sort(ss);
		String finalStr = StringUtils.join(ss, ",");
		// Double-checked creation: the unlocked get skips locking once a client exists, and the
		// second get inside the lock stops two racing threads from both building one. Only the
		// first caller's timeouts, retries, refresh interval and passport are used for a given
		// key; later values are ignored.
		if (CLIENTS.get(finalStr) == null) {
			synchronized (LOCKERS.getLocker(finalStr)) {
				if (CLIENTS.get(finalStr) == null) {
					CuratorZkClient client = new CuratorZkClient(finalStr,
							connectionTimeOut, sessionTimeOut, retryTimes,
							retryMs, refreshInterval, passport);
					CLIENTS.put(finalStr, client);
				}
			}
		}
		CuratorZkClient rtn = CLIENTS.get(finalStr);
		// A later caller whose passport differs from the cached one gets an exception instead of a
		// client holding other credentials.
		if(!samePassport(passport, rtn.getPassport())){
			throw new RuntimeException("已经存在相同连接串的客户端，但和传入的认证信息不同，传入的认证信息："+passport+",已经存在的认证信息:"+rtn.getPassport());  
		}
		return rtn;
	}
	
	/**
	 * 检查认证信息是否相同，空和空也算相同
	 */
	private static boolean samePassport(Passport passportIn,Passport gettedPassport){
		if(passportIn == gettedPassport){
			return true; 
		}
		if(passportIn == null && gettedPassport == null){
			return true;
		}
		if(passportIn != null && gettedPassport != null){
			// Two passports match when their auth strings are equal ignoring case, even if they
			// are different objects.
			return StringUtils.equalsIgnoreCase(passportIn.toAuthString(), gettedPassport.toAuthString());
		}
		return false;
	}


}
