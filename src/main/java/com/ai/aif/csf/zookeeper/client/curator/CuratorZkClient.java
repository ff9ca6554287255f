/*
 * Wraps a Curator client behind the ZkClient interface for creating, reading, updating and
 * deleting ZooKeeper nodes, and for keeping long-lived listeners on them. The constructor
 * configures retries, timeouts and, when a passport is given, digest authentication with a default
 * ACL. It can also start a background refresh thread, and it then connects, waiting up to the
 * connection timeout. Listener registration goes through one children cache and one data cache per
 * path, each guarded by a per-path lock object; a cache is created on first registration and
 * closed when its last listener is removed. The refresh thread periodically calls refreshAndWatch
 * on every registered cache until close() stops it, clears the maps and closes the Curator client.
 */
package com.ai.aif.csf.zookeeper.client.curator;

import com.ai.aif.csf.zookeeper.client.api.ChildrenChangeListener;
import com.ai.aif.csf.zookeeper.client.api.DataChangeListener;
import com.ai.aif.csf.zookeeper.client.api.ZkClient;
import com.ai.aif.csf.zookeeper.client.cache.ChildrenWithoutDataCache;
import com.ai.aif.csf.zookeeper.client.cache.DataCache;
import com.ai.aif.csf.zookeeper.client.cache.container.StringLockers;
import com.ai.aif.csf.zookeeper.client.constants.ZkConstants.ClientConst;
import com.ai.aif.csf.zookeeper.client.utils.CommonUtils;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.api.ACLProvider;
import org.apache.curator.framework.listen.ListenerContainer;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.RetryNTimes;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;
import org.apache.zookeeper.server.auth.DigestAuthenticationProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CuratorZkClient implements ZkClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(CuratorZkClient.class);
    
    /**
     * Checked before adding, so at most 25 listeners of each kind can be attached to one path;
     * with 25 already present, the next registration throws.
     */
    private static final int MAX_LISTENER_PER_PATH = 25;
    
    private final String connectionStr;
    private final Passport passport;
    
    /**
     * Serves both as Curator's connection timeout and as the wait in start() for the first
     * connection.
     */
    private final int connectionTimeOut;//连接超时时间，单位毫秒
    
    private final CuratorFramework client;
    
    /**
     * Stays null when refreshInterval is not positive, which is why close() checks it.
     */
    private WatcherRefreshThread refreshThread;
    
    /**
     * The object that getLocker(path) returns is the monitor for that path, so registration and
     * removal on the same path run one at a time while other paths proceed.
     */
    private final StringLockers childrenLockers = new StringLockers();
    /**
     * One cache per path, shared by every children listener registered on that path.
     */
    private final ConcurrentMap<String, ChildrenWithoutDataCache> childrenCaches = Maps.newConcurrentMap();
    
    private final StringLockers dataLockers = new StringLockers();
    private final ConcurrentMap<String, DataCache> dataCaches = Maps.newConcurrentMap();
    
    
    /**
     * @param connectionStr 连接的url
     */
    public CuratorZkClient(String connectionStr) {
        // Takes every setting from the default constants; refreshInterval -1 means no refresh
        // thread is started, and a null passport means no authentication and no custom ACL.
        this(connectionStr, Integer.parseInt(ClientConst.zkTimeout_default),
                Integer.parseInt(ClientConst.zkSessionTimeout_default),
                Integer.parseInt(ClientConst.zkRetryTimes_default), Integer.parseInt(ClientConst.zkRetrySleepMs_default),
                -1, null);
    }
    
    
    /**
     * @param connectionStr 连接的zk服务器地址
     * @param connectionTimeOut 连接超时时间，单位毫秒
     * @param sessionTimeOut session超时时间，单位毫秒
     * @param retryTimes 重试总次数
     * @param retryMs 重试间隔时间,单位毫秒
     * @param refreshInterval 刷新watcher线程
     * @param passportIn 可为空
     */
    public CuratorZkClient(String connectionStr, int connectionTimeOut, int sessionTimeOut, 
            int retryTimes, int retryMs, int refreshInterval, Passport passportIn) {
        this.connectionStr = connectionStr;
        this.connectionTimeOut = connectionTimeOut;
        
        // RetryNTimes makes up to retryTimes retries, sleeping retryMs between them.
        CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder()
                .retryPolicy(new RetryNTimes(retryTimes, retryMs))
                .connectionTimeoutMs(connectionTimeOut)
                .sessionTimeoutMs(sessionTimeOut)
                .connectString(connectionStr) 
                .defaultData(null); //默认节点数据为null
        this.passport = passportIn;
        if(this.passport != null){
            //配置权限，有需要则添加
            builder.authorization("digest", CommonUtils.getBytesFromStr(this.passport.toAuthString()));
            // When create() passes null ACLs, Curator falls back to this provider, so each node
            // gets the same list regardless of path.
            builder.aclProvider(new ACLProvider() {

                // Built on the first call and reused on later calls.
                private List<ACL> acls;
                @Override
                public List<ACL> getDefaultAcl() {
                    // creator all perm 增加所有者管理权限
                    if (acls == null) {
                        List<ACL> list = new ArrayList<ACL>();
                        try {
                            // The owner entry is identified by the digest of the passport's auth
                            // string; if generating that digest fails, the list ends up with only
                            // the world-read entry.
                            list.add(new ACL(ZooDefs.Perms.ALL, new Id("digest", DigestAuthenticationProvider
                                    .generateDigest(passport.toAuthString()))));
                        } catch (NoSuchAlgorithmException e) {
                            LOGGER.error("zookeeper权限控制出错", e);
                        }
                        // Anyone may read, but only the digest owner may write, create children,
                        // delete or change ACLs.
                        list.add(new ACL(ZooDefs.Perms.READ, ZooDefs.Ids.ANYONE_ID_UNSAFE));
                        acls = list;
                    }
                    return acls;
                }
                
                @Override
                public List<ACL> getAclForPath(String path) {
                    return getDefaultAcl();
                }
            });
        }
        this.client = builder.build();
        
        // The thread sleeps one interval before its first pass, so starting it before the client
        // connects is harmless.
        if(refreshInterval > 0){
            this.refreshThread = new WatcherRefreshThread(refreshInterval);
            this.refreshThread.start();
        }
        
        // Runs last, after the Curator client has been built.
        start();
    }
    
    /**
     * 启动查看连接是否成功
     */
    private void start() {
        this.client.start();
        try {
            // A timeout only logs an error; the constructor still returns, and Curator keeps
            // trying to connect in the background.
            if(!client.blockUntilConnected(connectionTimeOut, TimeUnit.MILLISECONDS)){
                LOGGER.error("启动CuratorZkClient的过程中，等待" + connectionTimeOut + "毫秒仍未连接成功，不再等待");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the caller's stack can still see it.
            Thread.currentThread().interrupt();
            LOGGER.error("zookeeper client启动过程中线程被中断", e);
        }
    }
    
    @Override
    public String createPersistent(String path, boolean sequential)
            throws Exception {
        return create(path, false, sequential, null, null);
    }

    @Override
    public String createPersistent(String path, boolean sequential, byte[] data)
            throws Exception {
        return create(path, false, sequential, data, null);
    }

    @Override
    public String createPersistent(String path, boolean sequential,
            List<ACL> acls) throws Exception {
        return create(path, false, sequential, null, acls);
    }

    @Override
    public String createPersistent(String path, boolean sequential,
            byte[] data, List<ACL> acls) throws Exception {
        return create(path, false, sequential, data, acls);
    }

    @Override
    public String createEphemeral(String path, boolean sequential)
            throws Exception {
        return create(path, true, sequential, null, null);
    }

    @Override
    public String createEphemeral(String path, boolean sequential, byte[] data)
            throws Exception {
        return create(path, true, sequential, data, null);
    }

    @Override
    public String createEphemeral(String path, boolean sequential, List<ACL> acls)
            throws Exception {
        return create(path, true, sequential, null, acls);
    }

    @Override
    public String createEphemeral(String path, boolean sequential, byte[] data,
            List<ACL> acls) throws Exception {
        return create(path, true, sequential, data, acls);
    }
    
    /**
     * Encodes the two flags as bits, 0x10 for ephemeral and 0x1 for sequential; for example
     * ephemeral and sequential gives 0x11 = 17, which maps to EPHEMERAL_SEQUENTIAL. Only 0, 1, 16
     * and 17 can occur, so the default branch is never taken.
     */
    private CreateMode mode(boolean ephemeral, boolean sequential){
        int b = 0;
        if(ephemeral) b |= 0x10;
        if(sequential) b |= 0x1;
        CreateMode mode = null;
        switch (b) {
            case 0:
                mode = CreateMode.PERSISTENT;
                break;
            case 1:
                mode = CreateMode.PERSISTENT_SEQUENTIAL;
                break;
            case 16:
                mode = CreateMode.EPHEMERAL;
                break;
            case 17:
                mode = CreateMode.EPHEMERAL_SEQUENTIAL;
                break;
            default:
                break;
        }
        return mode;
    }
    
    
    /**
     * 创建节点
     * @param path
     * @param ephemeral 是否为临时节点，true为临时节点，false为持久节点
     * @param sequential 是否为顺序节点，true为顺序节点，false为非顺序节点
     * @param data 节点数据，可为空
     * @param acls 节点ACL，可为空
     * @return 创建成功的节点名
     * @throws Exception
     */
    private String create(String path, boolean ephemeral, boolean sequential, byte[] data, List<ACL> acls) throws Exception{
        CreateMode mode = mode(ephemeral, sequential);
        try {
            // Missing parents are created as container nodes. The returned path is the one
            // actually created, which for sequential modes carries the counter suffix ZooKeeper
            // appends.
            return client.create()
                    .creatingParentContainersIfNeeded()
                    .withMode(mode)
                    .withACL(acls)
                    .forPath(path, data);
        } catch (Exception e) {
            // Logs and rethrows the original exception, for example NodeExistsException, so
            // callers can react to the specific cause.
            LOGGER.error("创建节点失败：" + path);
            throw e;
        }
    }

    @Override
    public void setData(String path, byte[] data) throws Exception {
        try {
            // No version is given, so the write overwrites whatever data the node currently has.
            client.setData().forPath(path, data);
        } catch (Exception e) {
            LOGGER.error("设置节点数据失败,path=" + path + ",data=" + CommonUtils.constructStrFromByte(data));
            throw e;
        }
    }

  

    @Override
    public void delete(String path) throws Exception {
        try {
            // Fails if the node has children; deleteEvenHasChildren removes the subtree first.
            client.delete().forPath(path);
        } catch (Exception e) {
            LOGGER.error("删除节点失败：" + path);
            throw e;
        }
    }

    @Override
    public void deleteEvenHasChildren(String path) throws Exception {
        try {
            client.delete()
                .deletingChildrenIfNeeded()
                .forPath(path);
        } catch (Exception e) {
            LOGGER.error("删除节点失败：" + path);
            throw e;
        }
    }

    @Override
    public List<String> getChildren(String path) throws Exception {
        try {
            // A missing node yields null rather than an empty list, so callers must check for
            // null.
            return client.getChildren().forPath(path);
        } catch (KeeperException.NoNodeException e) {
            return null;
        } catch (Exception e){
            LOGGER.error("获取子节点失败：" + path);
            throw e;
        }
    }

    @Override
    public byte[] getData(String path) throws Exception {
        try {
            // As with getChildren, a missing node yields null instead of an exception.
            return client.getData().forPath(path);
        } catch (KeeperException.NoNodeException e) {
            return null;
        } catch (Exception e){
            LOGGER.error("获取节点数据失败：" + path);
            throw e;
        }    
    }

    @Override
    public boolean isPathExist(String path) throws Exception {
        // creatingParentContainersIfNeeded makes Curator create the parent path, so this check can
        // add missing ancestor nodes as a side effect. The result is true when a Stat is returned.
        return (client.checkExists()
                .creatingParentContainersIfNeeded()
                .forPath(path)) == null ? false : true;
    }

    @Override
    public List<String> getChildrenAndRegisterForeverListener(String path, ChildrenChangeListener childrenListener) {
        // The lookup, creation and put must happen under the path lock; otherwise two concurrent
        // registrations could each start a separate cache for the same path.
        synchronized (this.childrenLockers.getLocker(path)) {
            ChildrenWithoutDataCache cache = this.childrenCaches.get(path);
            if(cache == null) {
                cache = new ChildrenWithoutDataCache(client, path);
                cache.start();
                this.childrenCaches.put(path, cache);
            }
            
            ListenerContainer<ChildrenChangeListener> listeners = cache.getListenable();
            // The limit is checked against listeners already attached, before the new one is
            // added.
            if(listeners.size() >= MAX_LISTENER_PER_PATH) {
                StringBuilder sb = new StringBuilder();
                sb.append("路径").append(path).append("当前已经注册了").append(listeners.size())
                    .append("个永久子节点监听器，超过系统上限:").append(MAX_LISTENER_PER_PATH);
                LOGGER.error(sb.toString());
                throw new RuntimeException(sb.toString());
            }
            
            // The listener is attached before the current children are read, so changes after that
            // snapshot still reach it.
            cache.getListenable().addListener(childrenListener);
            if(LOGGER.isDebugEnabled()){
                LOGGER.debug("[Grucee]路径" + path + "注册子节点监听成功");
            }
            return cache.getCurrentChildren();
        }
    }

    @Override
    public List<String> getCachedChildren(String path) throws Exception {
        // Reads without the lock: if a cache exists, the answer comes from memory; otherwise it
        // makes a direct server read, which returns null when the node is missing.
        ChildrenWithoutDataCache cache = this.childrenCaches.get(path);
        if(cache != null) {
            return cache.getCurrentChildren();
        } else {
            return getChildren(path);
        }
    }

    @Override
    public void removeChildrenListener(String path,
            ChildrenChangeListener childrenListener) {
        synchronized (this.childrenLockers.getLocker(path)) {
            ChildrenWithoutDataCache cache = this.childrenCaches.get(path);
            if(cache == null) {
                return;
            }
            
            ListenerContainer<ChildrenChangeListener> container = cache.getListenable();
            //先移除监听器
            container.removeListener(childrenListener);
            //然后若当前已经无监听者，则关闭客户端相关cache
            if(container.size() == 0) {
                try {
                    // The two-argument remove only succeeds if the path still maps to this exact
                    // instance. Under the path lock that should always hold, and the cache is
                    // closed only after removal, so a later registration starts a fresh cache.
                    boolean removeSuccess = this.childrenCaches.remove(path, cache);
                    if(removeSuccess) {
                        if(LOGGER.isInfoEnabled()){
                            LOGGER.info("路径:" + path + "的子节点缓存已经没有监听者，从缓存管理中移除");
                        }
                        cache.close();
                    } else {
                        LOGGER.error("不可能的异常，这意味着代码有并发错误:[移除路径:" + path + "的子节点缓存失败]");
                    }
                } catch (IOException e) {
                    LOGGER.error("关闭子节点缓存失败,路径:" + path, e);
                }
            }
        }
    }

    @Override
    public byte[] getDataAndRegisterForeverListener(String path,
            DataChangeListener dataListener) {
        synchronized (this.dataLockers.getLocker(path)) {
            DataCache cache = this.dataCaches.get(path);
            if(cache == null) {
                cache = new DataCache(client, path);
                try {
                    // A failed start is logged and the cache is still stored and used, so the
                    // refresh thread, when configured, can load it later through refreshAndWatch.
                    cache.start();
                } catch (Exception e) {
                    LOGGER.error("数据监听缓存启动失败，等待后台线程刷新", e);
                }
                this.dataCaches.put(path, cache);
            }
            
            ListenerContainer<DataChangeListener> listeners = cache.getListenable();
            if(listeners.size() >= MAX_LISTENER_PER_PATH) {
                StringBuilder sb = new StringBuilder();
                sb.append("路径：").append(path).append("当前已经注册了").append(listeners.size())
                    .append("个数据监听器，超过系统上限:").append(MAX_LISTENER_PER_PATH);
                LOGGER.error(sb.toString());
                throw new RuntimeException(sb.toString());
            }
            
            cache.getListenable().addListener(dataListener);
            if(LOGGER.isDebugEnabled()){
                LOGGER.debug("[Grucee]路径" + path + "注册数据监听成功");
            }
            DataCache.NodeData currentData = cache.getCurrentData();
            // Null when the cache holds no node data yet, for example after a failed start or when
            // the node does not exist.
            return currentData != null ? currentData.getData() : null;
        }
    }

    @Override
    public byte[] getCachedData(String path) throws Exception {
        // Reads without the lock, like getCachedChildren; with no registered cache it falls back
        // to getData.
        DataCache cache = this.dataCaches.get(path);
        if(cache != null) {
            DataCache.NodeData currentData = cache.getCurrentData();
            return currentData != null ? currentData.getData() : null;
        } else {
            return getData(path);
        }
    }

    @Override
    public void removeDataListener(String path,
            DataChangeListener dataListener) {
        synchronized (this.dataLockers.getLocker(path)) {
            DataCache cache = this.dataCaches.get(path);
            if(cache == null) {
                return;
            }
            
            ListenerContainer<DataChangeListener> container = cache.getListenable();
            //先移除监听器
            container.removeListener(dataListener);
            //然后若当前已经无监听者，则关闭客户端相关cache
            if(container.size() == 0) {
                try {
                    boolean removeSuccess = this.dataCaches.remove(path, cache);
                    if(removeSuccess) {
                        if(LOGGER.isInfoEnabled()){
                            LOGGER.info("路径:" + path + "的数据缓存已经没有监听者，从缓存管理中移除");
                        }
                        cache.close();
                    } else {
                        LOGGER.error("不可能的异常，这意味着代码有并发错误:[移除路径:" + path + "的数据缓存失败]");
                    }
                } catch (IOException e) {
                    LOGGER.error("关闭数据缓存失败,路径:" + path, e);
                }
            }
        }
    }

    @Override
    public void addStateListener(ConnectionStateListener stateListener) {
        // Listeners receive Curator's connection state changes, such as suspended, lost and
        // reconnected.
        this.client.getConnectionStateListenable().addListener(stateListener);
    }

    @Override
    public void revomveStateListener(ConnectionStateListener stateListener) {
        this.client.getConnectionStateListenable().removeListener(stateListener);
    }

    @Override
    public boolean isConnected() {
        // Reflects the underlying ZooKeeper connection at the moment of the call.
        return this.client.getZookeeperClient().isConnected();
    }

    @Override
    public void close() {
        //未配置刷新间隔时不存在刷新线程
        if(this.refreshThread != null) {
            this.refreshThread.close();
        }
        
        // The refresh thread is told to stop first, so it stops iterating the maps; the maps are
        // then emptied and the Curator client is closed last.
        this.dataLockers.clear();
        this.dataCaches.clear();
        
        this.childrenLockers.clear();
        this.childrenCaches.clear();
        
        this.client.close();
    }

    @Override
    public String connectString() {
        return this.connectionStr;
    }
    
    /**
     * watcher刷新线程
     *
     */
    private class WatcherRefreshThread extends Thread {
        /**
         * Milliseconds slept between refresh rounds.
         */
        private final int interval;
        /**
         * Volatile so a close() call from another thread is seen by the loop; the loop ends only
         * after its current sleep and refresh round finish.
         */
        private volatile boolean close = false;
        
        public WatcherRefreshThread(int interval) {
            super("Zookeeper Watcher Refresh Trhead");
            this.interval = interval;
            // A daemon thread does not keep the JVM alive on its own.
            this.setDaemon(true);
        }

        @Override
        public void run() {
            while(!close) {
                try {
                    // Sleeps before refreshing, so the first round happens one full interval after
                    // start.
                    TimeUnit.MILLISECONDS.sleep(interval);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and goes on to the refresh round instead of
                    // leaving the loop.
                    Thread.currentThread().interrupt();
                    LOGGER.error("线程中断异常", e);
                }
                
                //刷新节点数据缓存
                Collection<DataCache> datas = dataCaches.values();
                for (DataCache data : datas) {
                    try {
                        // A failure on one path is logged and the loop moves on to the remaining
                        // caches.
                        data.refreshAndWatch();
                    } catch (Exception e) {
                        LOGGER.error("刷新缓存" + data.getPath() + "失败");
                    }
                }
                
                //刷新子节点缓存
                Collection<ChildrenWithoutDataCache> children = childrenCaches.values();
                for (ChildrenWithoutDataCache child : children) {
                    try {
                        // Each children cache re-reads and re-arms its watch the same way as the
                        // data caches above.
                        child.refreshAndWatch();
                    } catch (Exception e) {
                        LOGGER.error("刷新缓存" + child.getPath() + "失败");
                    }
                }
            }
        }
        
        /**
         * Only sets the flag; the thread notices it at the top of its next loop.
         */
        public void close() {
            this.close = true;
        }
    }

    @Override
    public boolean blockUntilConnected(int maxWaitTime, TimeUnit units)
            throws InterruptedException {
        // Returns false if no connection is made within the given time.
        return client.blockUntilConnected(maxWaitTime, units);
    }

    @Override
    public void blockUntilConnected() throws InterruptedException {
        client.blockUntilConnected();
    }

	/**
	 * Null when the client was built without a passport, meaning no authentication or custom ACL
	 * was configured.
	 */
	public Passport getPassport() {
		return passport;
	}

}
