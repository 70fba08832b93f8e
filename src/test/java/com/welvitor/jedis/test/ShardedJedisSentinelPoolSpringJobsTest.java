/*
 * Integration tests that drive the pool of ShardedJedisSentinelPoolSpringTest against the local
 * sentinel setup. Some borrow from its static pool in this JVM; others start its main and its
 * JUnit 3 tests as child JVMs and count the lines those print. The failover tests ask the sentinel
 * to move master1, wait until the pool's current masters follow, and move it back so that later
 * tests see the starting layout. Helpers run redis-cli, which must exit with 0, and child JVMs,
 * whose output is read back from a file.
 */
package com.welvitor.jedis.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.redis.clients.jedis.ShardedJedisSentinelPool;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.jedis.exceptions.JedisException;

/**
 * The jobs of ShardedJedisSentinelPoolSpringTest against the local Redis of
 * scripts/redis-local.sh: its pool as the class loads it, and the program and its JUnit 3 tests
 * run in a JVM of their own, as the README starts them.
 */
public class ShardedJedisSentinelPoolSpringJobsTest {

    private static final String PASSWD = "welvitor-local";

    private final ShardedJedisSentinelPoolSpringTest program = new ShardedJedisSentinelPoolSpringTest();

    @Test
    public void mainAndTestXYKeepPollingPastThePoolSize() throws Exception {
        // Seeds the value the child jobs print on each poll.
        ShardedJedis redis = program.getResource();
        redis.set("mykey", "polled");
        program.closeResource(redis);

        String name = ShardedJedisSentinelPoolSpringTest.class.getName();
        // Each job runs for 9 s in a child JVM: first the program's main, then testXY alone
        // through the JUnit 3 text runner.
        for (String[] job : new String[][] {{name}, {"junit.textui.TestRunner", "-m", name + ".testXY"}}) {
            String out = run(9000, job);
            // Counts only poll lines, each prefixed by an HH:MM:SS time.
            Matcher line = Pattern.compile("\\d\\d:\\d\\d:\\d\\d: mykey=polled").matcher(out);
            int polls = 0;
            while (line.find()) {
                polls++;
            }
            // JedisPoolConfig holds 8: a poll that does not hand its resource back stops at 8
            assertTrue(out, polls > 8);
        }
    }

    @Test
    public void testXPrintsTheMastersAndTheValueItWrote() throws Exception {
        String out = run(60000, "junit.textui.TestRunner", "-m",
                ShardedJedisSentinelPoolSpringTest.class.getName() + ".testX");
        // The masters the child printed must equal this JVM's pool, showing that both resolved the
        // same addresses from the sentinel.
        assertTrue(out, out.contains("current Host:" + ShardedJedisSentinelPoolSpringTest.pool.getCurrentHostMaster()));
        assertTrue(out, out.contains("0 time print : 12345"));
        assertTrue(out, out.contains("OK (1 test)"));
    }

    @Test(timeout = 300000)
    public void testYOutlastsAPausedMasterAndLeavesThePoolToTheOtherTests() throws Exception {
        // Port of the first master in masters order.
        int master1 = ShardedJedisSentinelPoolSpringTest.pool.getCurrentHostMaster().get(0).getPort();
        // keeps the sentinel from failing master1 over while its writes are paused
        redisCli(26379, "sentinel", "set", "master1", "down-after-milliseconds", "120000");
        try {
            // each write to master1 times out for 40 s: more failures than the pool holds
            redisCli(master1, "-a", PASSWD, "--no-auth-warning", "client", "pause", "40000", "write");
            program.testY();
        } finally {
            // Restores the short detection time even when testY fails, so the later failover tests
            // are not slowed.
            redisCli(26379, "sentinel", "set", "master1", "down-after-milliseconds", "3000");
        }
        // A freshly borrowed resource must still read KEY: 99 as 99, showing that the pool works
        // again once the pause ends.
        ShardedJedis redis = program.getResource();
        try {
            assertEquals("99", redis.get("KEY: 99"));
        } finally {
            program.closeResource(redis);
        }
    }

    @Test
    public void keysAreReadBackAndSpreadOverBothMasters() {
        ShardedJedis redis = program.getResource();
        try {
            for (int i = 0; i < 20; i++) {
                redis.set("spread:" + i, "" + i);
            }
            for (int i = 0; i < 20; i++) {
                assertEquals("" + i, redis.get("spread:" + i));
            }
        } finally {
            program.closeResource(redis);
        }
        // Reading each master directly shows the 20 keys split across both shards, with neither
        // empty and none counted twice.
        int total = 0;
        for (HostAndPort master : ShardedJedisSentinelPoolSpringTest.pool.getCurrentHostMaster()) {
            Jedis jedis = new Jedis(master.getHost(), master.getPort());
            try {
                jedis.auth(PASSWD);
                int held = jedis.keys("spread:*").size();
                assertTrue(master + " holds none", held > 0);
                total += held;
            } finally {
                jedis.close();
            }
        }
        assertEquals(20, total);
    }

    @Test
    public void followsAFailoverOfMaster1() throws Exception {
        ShardedJedisSentinelPool pool = ShardedJedisSentinelPoolSpringTest.pool;
        HostAndPort before = pool.getCurrentHostMaster().get(0);
        // Borrowed and used before the failover, so it holds a connection to the old address.
        ShardedJedis held = pool.getResource();
        held.get("failover");
        HostAndPort after = failover(pool, before);
        try {
            // made on the old address: handed back without an error, and not handed out again
            pool.returnResource(held);
            ShardedJedis redis = pool.getResource();
            try {
                // Holds only because the key failover hashes to master1's shard, which must now
                // point at the new port.
                assertEquals(after.getPort(), redis.getShard("failover").getClient().getPort());
                for (int i = 0; i < 10; i++) {
                    redis.set("failover:" + i, "" + i);
                    assertEquals("" + i, redis.get("failover:" + i));
                }
            } finally {
                pool.returnResource(redis);
            }
        } finally {
            // Fails back inside finally, so master1 ends where it started for the other tests.
            assertEquals(before, failover(pool, after));
        }
    }

    @Test
    public void aMasterNoSentinelKnowsEndsTheConstruction() {
        try {
            // Construction fails before any listener starts, and the message names the unknown
            // master.
            new ShardedJedisSentinelPool(new JedisPoolConfig(), Arrays.asList("master1", "nosuchmaster"),
                    Collections.singleton("127.0.0.1:26379"), 2000, PASSWD);
            fail();
        } catch (JedisException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("nosuchmaster"));
        }
    }

    /**
     * Runs SENTINEL FAILOVER for master1 until the sentinel takes it (it refuses while the
     * replica is not ready), then waits for the pool to follow: its master1 is the one the
     * sentinel names.
     */
    private static HostAndPort failover(ShardedJedisSentinelPool pool, HostAndPort from) throws Exception {
        // One 90 s budget covers both waits below.
        long deadline = System.currentTimeMillis() + 90000;
        Jedis sentinel = new Jedis("127.0.0.1", 26379);
        try {
            while (true) {
                try {
                    sentinel.sentinelFailover("master1");
                    break;
                } catch (JedisDataException e) {
                    // Retried once a second; once the deadline passes, the assertion ends the test
                    // with the sentinel's error text.
                    assertTrue(e.getMessage(), System.currentTimeMillis() < deadline);
                    Thread.sleep(1000);
                }
            }
            // Polls every 200 ms until a listener thread has applied +switch-master.
            while (pool.getCurrentHostMaster().get(0).equals(from)) {
                assertTrue("the pool did not follow", System.currentTimeMillis() < deadline);
                Thread.sleep(200);
            }
            List<String> master = sentinel.sentinelGetMasterAddrByName("master1");
            HostAndPort to = new HostAndPort(master.get(0), Integer.parseInt(master.get(1)));
            // The pool must hold exactly the address the sentinel now names, not just some other
            // one.
            assertEquals(to, pool.getCurrentHostMaster().get(0));
            return to;
        } finally {
            sentinel.close();
        }
    }

    private static void redisCli(int port, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList("redis-cli", "-p", "" + port));
        command.addAll(Arrays.asList(args));
        // inheritIO shows redis-cli output in the test log, and a nonzero exit fails the test.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /**
     * Runs a class of this classpath in a JVM of its own, stopped after the given time, and
     * returns what it printed.
     */
    private static String run(long millis, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(args));
        File out = File.createTempFile("job", ".out");
        out.deleteOnExit();
        // Standard error is merged into the file, so stack traces appear in the returned text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
        // A job still running at the deadline is destroyed and waited for, so the file is fully
        // written before it is read.
        if (!process.waitFor(millis, TimeUnit.MILLISECONDS)) {
            process.destroy();
            process.waitFor();
        }
        return new String(Files.readAllBytes(out.toPath()), "UTF-8");
    }
}
