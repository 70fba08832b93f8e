/*
 * Resolves each Sentinel master name to an address once, at construction, and builds pooled
 * ShardedJedis objects whose shards follow the order of masters. One listener thread per sentinel
 * keeps those addresses current. A listener calls switchMaster, which swaps in a new address list
 * and clears the idle objects; getResource compares every borrowed object's shard addresses with
 * that list and discards stale ones. The constructor must fill currentHostMasters before initPool,
 * because the factory reads it on every create, and destroy stops the listeners before the pool
 * closes.
 */
package com.redis.clients.jedis;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.apache.log4j.Logger;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisException;
import redis.clients.util.Pool;

/**
 * ShardedJedis pool over the masters that Redis Sentinel names. Each master name is one shard, so
 * a key always maps to the same master name; when a sentinel announces +switch-master for one of
 * them, that shard follows the new address.
 */
public class ShardedJedisSentinelPool extends Pool<ShardedJedis> {

    private static Logger logger = Logger.getLogger(ShardedJedisSentinelPool.class.getName());

    /**
     * Pause in milliseconds before a listener subscribes again after losing its sentinel
     * connection.
     */
    private static final long SUBSCRIBE_RETRY_MILLIS = 5000;

    /**
     * Copied at construction, so index i here and index i in currentHostMasters name the same
     * shard for the pool's lifetime.
     */
    private final List<String> masters;
    private final int timeout;
    private final String password;
    /**
     * Filled and started in the constructor, one per sentinel, and each is shut down by destroy.
     */
    private final List<MasterListener> masterListeners = new ArrayList<MasterListener>();

    /** Replaced as a whole on a switch, in the order of masters. */
    private volatile List<HostAndPort> currentHostMasters;

    /**
     * Throws JedisException from getMasterAddrByName when no sentinel knows one of the names; this
     * happens before the pool or any thread exists.
     */
    public ShardedJedisSentinelPool(GenericObjectPoolConfig poolConfig, List<String> masters,
            Set<String> sentinels, int timeout, String password) {
        this.masters = new ArrayList<String>(masters);
        this.timeout = timeout;
        this.password = password;
        List<HostAndPort> hostMasters = new ArrayList<HostAndPort>();
        for (String masterName : masters) {
            hostMasters.add(getMasterAddrByName(sentinels, masterName));
        }
        // Published only once every address is known, since the factory reads this field when it
        // creates objects.
        currentHostMasters = hostMasters;
        initPool(poolConfig, new ShardedJedisFactory());
        // Listeners start after initPool, so any switch they report finds an internalPool to
        // clear.
        for (String sentinel : sentinels) {
            MasterListener listener = new MasterListener(HostAndPort.parseString(sentinel));
            masterListeners.add(listener);
            listener.start();
        }
    }

    /**
     * A switch replaces the field instead of editing the list, so the pool never changes the list
     * a caller got here.
     */
    public List<HostAndPort> getCurrentHostMaster() {
        return currentHostMasters;
    }

    /**
     * A resource made before a switch, and handed back since, is dropped here rather than handed
     * out again.
     */
    @Override
    public ShardedJedis getResource() {
        while (true) {
            ShardedJedis resource = super.getResource();
            // Lists compare element by element in masters order. For example, [a:6379, b:6380]
            // against [c:6381, b:6380] after master1 moves to c is unequal, so this resource is
            // discarded and another one is borrowed.
            if (hostMastersOf(resource).equals(currentHostMasters)) {
                return resource;
            }
            // Invalidates the object, which runs destroyObject, so the next borrow can create a
            // fresh one from the current list.
            returnBrokenResourceObject(resource);
        }
    }

    @Override
    public void destroy() {
        for (MasterListener listener : masterListeners) {
            listener.shutdown();
        }
        super.destroy();
    }

    /**
     * The first sentinel that answers settles the master, as in RedisHelper.
     */
    private static HostAndPort getMasterAddrByName(Set<String> sentinels, String masterName) {
        for (String sentinel : sentinels) {
            HostAndPort hap = HostAndPort.parseString(sentinel);
            Jedis jedis = new Jedis(hap.getHost(), hap.getPort());
            try {
                List<String> hostAndPort = jedis.sentinelGetMasterAddrByName(masterName);
                // A null or short reply means this sentinel has no answer for the name, so the
                // loop tries the next one.
                if (null != hostAndPort && hostAndPort.size() > 1) {
                    return new HostAndPort(hostAndPort.get(0), Integer.parseInt(hostAndPort.get(1)));
                }
            } catch (JedisConnectionException e) {
                logger.error("Cannot connect to sentinel running @ " + hap + ". Trying next one.");
            } finally {
                // Runs on every path, including the early return.
                jedis.close();
            }
        }
        throw new JedisException("No sentinel knows the master " + masterName);
    }

    /**
     * Synchronized so that two sentinels reporting the same switch at once don't interleave; the
     * second one finds the address already set and returns at the equals check.
     */
    private synchronized void switchMaster(String masterName, HostAndPort master) {
        int index = masters.indexOf(masterName);
        // Each sentinel sends its own +switch-master, so repeats of the current address and names
        // outside masters change nothing.
        if (index < 0 || master.equals(currentHostMasters.get(index))) {
            return;
        }
        // Copy-on-write: readers that hold the old list never see it change, and the volatile
        // write publishes the new one.
        List<HostAndPort> hostMasters = new ArrayList<HostAndPort>(currentHostMasters);
        hostMasters.set(index, master);
        currentHostMasters = hostMasters;
        // drops the idle resources; borrowed ones are dropped by getResource once handed back
        internalPool.clear();
        logger.info("Master " + masterName + " switched to " + master);
    }

    /**
     * Reads each shard's host and port from its client, for getResource to compare with
     * currentHostMasters.
     */
    private static List<HostAndPort> hostMastersOf(ShardedJedis resource) {
        List<HostAndPort> hostMasters = new ArrayList<HostAndPort>();
        for (Jedis jedis : resource.getAllShards()) {
            hostMasters.add(new HostAndPort(jedis.getClient().getHost(), jedis.getClient().getPort()));
        }
        return hostMasters;
    }

    /**
     * Makes a ShardedJedis over the current masters, one shard per master name. It connects
     * lazily, on the first command.
     */
    private class ShardedJedisFactory extends BasePooledObjectFactory<ShardedJedis> {

        @Override
        public ShardedJedis create() {
            // Read once into a local, so a switch during the loop cannot mix old and new addresses
            // in one object.
            List<HostAndPort> hostMasters = currentHostMasters;
            List<JedisShardInfo> shards = new ArrayList<JedisShardInfo>();
            for (int i = 0; i < masters.size(); i++) {
                JedisShardInfo shard = new JedisShardInfo(hostMasters.get(i).getHost(),
                        hostMasters.get(i).getPort(), timeout, masters.get(i));
                shard.setPassword(password);
                shards.add(shard);
            }
            return new ShardedJedis(shards);
        }

        @Override
        public PooledObject<ShardedJedis> wrap(ShardedJedis resource) {
            return new DefaultPooledObject<ShardedJedis>(resource);
        }

        /**
         * Called when the pool clears, evicts or invalidates an object; it disconnects every
         * shard.
         */
        @Override
        public void destroyObject(PooledObject<ShardedJedis> p) {
            for (Jedis jedis : p.getObject().getAllShards()) {
                jedis.disconnect();
            }
        }
    }

    /**
     * Follows +switch-master on one sentinel, and subscribes again after a pause when the
     * connection is lost.
     */
    private class MasterListener extends Thread {

        private final HostAndPort sentinel;
        /**
         * Cleared by shutdown. It is volatile so that run sees the change made on the other
         * thread.
         */
        private volatile boolean running = true;
        /**
         * The current subscription connection, kept so shutdown can disconnect it and end the
         * blocking subscribe.
         */
        private volatile Jedis jedis;

        MasterListener(HostAndPort sentinel) {
            super("MasterListener-" + sentinel);
            this.sentinel = sentinel;
            // A daemon thread, so a listener that is never shut down does not keep the JVM alive.
            setDaemon(true);
        }

        @Override
        public void run() {
            while (running) {
                jedis = new Jedis(sentinel.getHost(), sentinel.getPort());
                try {
                    // subscribe blocks until the connection drops or is disconnected, and the loop
                    // then subscribes again while running holds.
                    jedis.subscribe(new JedisPubSub() {
                        @Override
                        public void onMessage(String channel, String message) {
                            // <master name> <old ip> <old port> <new ip> <new port>
                            String[] parts = message.split(" ");
                            // For the message "master1 h1 6379 h2 6380", parts[0] is master1 and
                            // the new address is h2:6380.
                            switchMaster(parts[0],
                                    new HostAndPort(parts[3], Integer.parseInt(parts[4])));
                        }
                    }, "+switch-master");
                } catch (JedisConnectionException e) {
                    // When shutdown caused the error, the pause is skipped and the loop ends on
                    // running.
                    if (running) {
                        logger.error("Lost connection to sentinel @ " + sentinel + ". Retrying in "
                                + SUBSCRIBE_RETRY_MILLIS + " ms.");
                        try {
                            Thread.sleep(SUBSCRIBE_RETRY_MILLIS);
                        } catch (InterruptedException ie) {
                            // shutdown() wakes it
                        }
                    }
                } finally {
                    jedis.close();
                }
            }
        }

        void shutdown() {
            // Clearing running first means the loop exits however run is woken: by the interrupt
            // during the pause, or by the disconnect during subscribe.
            running = false;
            interrupt();
            if (null != jedis) {
                jedis.disconnect();
            }
        }
    }
}
