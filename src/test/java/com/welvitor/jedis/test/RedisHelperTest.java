/*
 * Integration tests that find the two local masters through the sentinel on port 26379, seed keys
 * on each, and check that RedisHelper's static helpers read and write them on whichever master
 * holds each key. Two further tests load RedisHelper afresh in a class loader of its own, with a
 * generated redis.properties, so its static initialization runs again under a chosen server type.
 */
package com.welvitor.jedis.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import redis.clients.jedis.Jedis;

/**
 * RedisHelper against the local Redis of scripts/redis-local.sh, with keys placed on each master.
 */
public class RedisHelperTest {

    private static final String PASSWD = "welvitor-local";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Jedis master1;
    private Jedis master2;

    @Before
    public void connect() {
        master1 = master("master1");
        master2 = master("master2");
        for (Jedis master : Arrays.asList(master1, master2)) {
            // Clears every key the tests use on both masters, since a key may sit on either one
            // and earlier runs leave keys behind.
            master.del("helper:list", "helper:hash", "helper:one", "helper:two", "helper:missing");
        }
    }

    @After
    public void close() {
        master1.close();
        master2.close();
    }

    @Test
    public void helpersReadAndWriteKeysOnEitherMaster() {
        master1.rpush("helper:list", "a", "b");
        master1.hset("helper:hash", "field", "1");
        master1.set("helper:one", "on master1");
        master2.set("helper:two", "on master2");

        // Each read passes only if RedisHelper finds the key on the master where it was written.
        assertEquals("on master1", RedisHelper.get("helper:one"));
        assertEquals("on master2", RedisHelper.get("helper:two"));
        assertEquals(Arrays.asList("a", "b"), RedisHelper.lrange("helper:list", 0, -1));
        assertEquals(Collections.singletonMap("field", "1"), RedisHelper.hgetAll("helper:hash"));
        assertEquals("1", RedisHelper.hget("helper:hash", "field"));
        assertTrue(RedisHelper.keys("helper:*").containsAll(Arrays.asList("helper:one", "helper:two")));

        assertEquals("OK", RedisHelper.update("helper:two", "updated"));
        assertEquals("updated", master2.get("helper:two"));
        // update returns null for an absent key and must not create it; the next assertion checks
        // both masters.
        assertNull(RedisHelper.update("helper:missing", "x"));
        assertFalse(master1.exists("helper:missing") || master2.exists("helper:missing"));

        assertEquals(Long.valueOf(1), RedisHelper.del("helper:one"));
        assertFalse(master1.exists("helper:one"));
    }

    @Test
    public void typeNoneReadsTheListedServersDirectly() throws Exception {
        master2.set("helper:two", "on master2");
        // Type none reaches the servers listed in the file, here both masters directly.
        assertEquals("on master2", getWithProperties("none", "helper:two"));
    }

    @Test
    public void typeInitDoesNotKnowLeavesTheDefaults() throws Exception {
        master2.set("helper:two", "on master2");
        // With a type init does not know, the helper keeps its defaults and does not find a key
        // that exists on master2.
        assertNull(getWithProperties("other", "helper:two"));
    }

    private static Jedis master(String name) {
        Jedis sentinel = new Jedis("127.0.0.1", 26379);
        // Asks the sentinel for the current address, so the tests still reach the right master
        // after a failover has moved it.
        List<String> addr = sentinel.sentinelGetMasterAddrByName(name);
        sentinel.close();
        Jedis master = new Jedis(addr.get(0), Integer.parseInt(addr.get(1)));
        master.auth(PASSWD);
        return master;
    }

    /**
     * Loads RedisHelper anew in a class loader of its own, with a redis.properties of the given
     * type that lists both masters as servers, and calls get.
     */
    private Object getWithProperties(String type, String key) throws Exception {
        File dir = folder.newFolder();
        String props = "redis.server.type=" + type + "\nredis.passwd=" + PASSWD + "\nredis.server=m1,m2\n"
                + "m1.host=" + master1.getClient().getHost() + "\nm1.port=" + master1.getClient().getPort() + "\n"
                + "m2.host=" + master2.getClient().getHost() + "\nm2.port=" + master2.getClient().getPort() + "\n";
        Files.write(new File(dir, "redis.properties").toPath(), props.getBytes("UTF-8"));
        // The location RedisHelper was loaded from, so the new loader can define that class again.
        URL classes = RedisHelper.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader loader = new URLClassLoader(new URL[] {classes}, RedisHelper.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Every other class is delegated to the parent, so only RedisHelper is defined
                // anew and its static state starts empty.
                if (!name.equals(RedisHelper.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    // findLoadedClass returns the class already defined, because defining it a
                    // second time in the same loader would throw a LinkageError.
                    return null != loaded ? loaded : findClass(name);
                }
            }
        };
        Thread thread = Thread.currentThread();
        ClassLoader context = thread.getContextClassLoader();
        // init reads redis.properties through the context class loader
        thread.setContextClassLoader(new URLClassLoader(new URL[] {dir.toURI().toURL()}, null));
        try {
            // Passing true runs the static initializer now, while the context loader set above is
            // in place.
            Class<?> helper = Class.forName(RedisHelper.class.getName(), true, loader);
            return helper.getMethod("get", String.class).invoke(null, key);
        } finally {
            // Restored so that later tests read the real properties.
            thread.setContextClassLoader(context);
        }
    }
}
