/*
 * Implements ZkClient without ever contacting ZooKeeper: every method either does nothing or
 * returns null or false. The class has no fields, so instances hold no state and their methods may
 * be called in any order.
 */
package com.ai.aif.csf.zookeeper.client.original;

import com.ai.aif.csf.zookeeper.client.api.ChildrenChangeListener;
import com.ai.aif.csf.zookeeper.client.api.DataChangeListener;
import com.ai.aif.csf.zookeeper.client.api.ZkClient;
import com.ai.aif.csf.zookeeper.client.curator.Passport;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.zookeeper.data.ACL;

public class OriginalZkClient implements ZkClient{

    /**
     * Returns null rather than the path of a created node.
     */
    @Override
    public String createPersistent(String path, boolean sequential) throws Exception {
	return null;
    }

    @Override
    public String createEphemeral(String path, boolean sequential) throws Exception {
	return null;
    }

    /**
     * Writes nothing; the data argument is ignored.
     */
    @Override
    public void setData(String path, byte[] data) throws Exception {

    }

    @Override
    public void delete(String path) {

    }

    @Override
    public void deleteEvenHasChildren(String path) {

    }

    /**
     * Returns null, not an empty list, so a caller must check for null before iterating.
     */
    @Override
    public List<String> getChildren(String path) throws Exception {
	return null;
    }

    /**
     * Registers no listener, so childrenListener is never called, and the result is null.
     */
    @Override
    public List<String> getChildrenAndRegisterForeverListener(String path, ChildrenChangeListener childrenListener) {
	return null;
    }

    @Override
    public void removeChildrenListener(String path, ChildrenChangeListener childrenListener) {

    }

    @Override
    public byte[] getData(String path) throws Exception {
	return null;
    }

    /**
     * No watch is set up, so dataListener never fires.
     */
    @Override
    public byte[] getDataAndRegisterForeverListener(String path, DataChangeListener dataListener) {
	return null;
    }

    @Override
    public void removeDataListener(String path, DataChangeListener dataListener) {

    }

    /**
     * Reports false for every path, including the root.
     */
    @Override
    public boolean isPathExist(String path) throws Exception {
	return false;
    }

    @Override
    public void addStateListener(ConnectionStateListener stateListener) {

    }

    @Override
    public void revomveStateListener(ConnectionStateListener stateListener) {

    }

    /**
     * Always false, even right after blockUntilConnected returns.
     */
    @Override
    public boolean isConnected() {
	return false;
    }

    @Override
    public void close() {

    }

    @Override
    public String connectString() {
	return null;
    }

    /**
     * Returns false at once without waiting for maxWaitTime.
     */
    @Override
    public boolean blockUntilConnected(int maxWaitTime, TimeUnit units) throws InterruptedException {
	return false;
    }

    /**
     * Returns immediately and never throws InterruptedException.
     */
    @Override
    public void blockUntilConnected() throws InterruptedException {

    }

    /**
     * The acls list is ignored; the result is null as in the other create overloads.
     */
    @Override
    public String createEphemeral(String path, boolean sequential, List<ACL> acls) throws Exception {
	return null;
    }

    @Override
    public String createPersistent(String path, boolean sequential, List<ACL> acls) throws Exception {
	return null;
    }

    @Override
    public String createPersistent(String path, boolean sequential, byte[] data) throws Exception {
	return null;
    }

    @Override
    public String createPersistent(String path, boolean sequential, byte[] data, List<ACL> acls) throws Exception {
	return null;
    }

    @Override
    public String createEphemeral(String path, boolean sequential, byte[] data) throws Exception {
	return null;
    }

    @Override
    public String createEphemeral(String path, boolean sequential, byte[] data, List<ACL> acls) throws Exception {
	return null;
    }

    /**
     * Returns null because no cache is kept.
     */
    @Override
    public byte[] getCachedData(String path) throws Exception {
	return null;
    }

    @Override
    public List<String> getCachedChildren(String path) throws Exception {
	return null;
    }

    /**
     * Returns null, so no credentials are attached to this client.
     */
    @Override
    public Passport getPassport() {
	return null;
    }

}
