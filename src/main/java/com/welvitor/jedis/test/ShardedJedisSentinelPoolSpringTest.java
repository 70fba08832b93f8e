/*
 * JUnit 3 tests that load a Spring XML context once, take its "shardedJedisPool" bean as a
 * ShardedJedisSentinelPool, and borrow, use and return connections from it. A connection that
 * fails is handed back through returnBrokenResource and the step is retried after a pause. testXY
 * and main never end; each polls "mykey" every 500 ms and prints either its value or an error
 * line.
 */
package com.welvitor.jedis.test;

import com.redis.clients.jedis.ShardedJedisSentinelPool;

import java.text.SimpleDateFormat;
import java.util.Date;

import junit.framework.TestCase;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * Pool Spring实例加载(配置文件方式)测试<br>
 */
public class ShardedJedisSentinelPoolSpringTest extends TestCase {

    static ApplicationContext ac = null;

    static ShardedJedisSentinelPool pool = null;

    static {
        // Runs at class load; if the context or the bean cannot be created, the class fails to
        // initialise and no test runs.
        ac = new ClassPathXmlApplicationContext("classpath:conf/spring-context-redis.xml");
        pool = (ShardedJedisSentinelPool) ac.getBean("shardedJedisPool");
    }

    public ShardedJedis getResource() throws JedisConnectionException {
        return pool.getResource();
    }

    public void closeResource(ShardedJedis redis) {
        if (redis != null) {
            pool.returnResource(redis);
        }
    }

    /**
     * Makes up to 10 attempts, 4 seconds apart; the first attempt that sets and reads back "abcd"
     * returns at once.
     */
    public void testX() {
        ShardedJedis redis = null;
        for (int i = 0; i < 10; i++) {
            try {
                redis = getResource();
                System.out.println("current Host:" + pool.getCurrentHostMaster());
                redis.set("abcd", "12345");
                System.out.println(i + " time print : " + redis.get("abcd"));
                // only retry after a connection failure
                return;
            } catch (JedisConnectionException e) {
                if (redis != null) {
                    pool.returnBrokenResource(redis);
                    // Cleared so that the finally block does not also return the broken connection
                    // as a healthy one.
                    redis = null;
                }
            } finally {
                if (redis != null) {
                    pool.returnResource(redis);
                }
            }
            try {
                Thread.sleep(4000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void testY() throws Exception {
        ShardedJedisSentinelPool pool = (ShardedJedisSentinelPool) ac.getBean("shardedJedisPool");
        ShardedJedis j = null;

        for (int i = 0; i < 100; i++) {
            try {
                j = pool.getResource();
                j.set("KEY: " + i, "" + i);
                System.out.print(i);
                System.out.print(" ");
                Thread.sleep(500);
                pool.returnResource(j);
            } catch (JedisConnectionException e) {
                System.out.print("x");
                pool.returnBrokenResource(j);
                // Decrementing i repeats the same index after the pause, so each of the 100 keys
                // is retried until it is written.
                i--;
                Thread.sleep(1000);
            }
        }
        System.out.println("");

        for (int i = 0; i < 100; i++) {
            try {
                j = pool.getResource();
                assertEquals(j.get("KEY: " + i), "" + i);
                System.out.print(".");
                Thread.sleep(500);
                pool.returnResource(j);
            } catch (JedisConnectionException e) {
                System.out.print("x");
                pool.returnBrokenResource(j);
                i--;
                Thread.sleep(1000);
            }
        }

        // Destroys the pool of its own, so later tests in the same JVM keep the shared static pool.
        pool.destroy();
    }

    public void testXY() throws Exception {

        while (true) {
            String ts = new SimpleDateFormat("hh:mm:ss").format(new Date());
            // The connection is borrowed outside the try, so a failure to borrow escapes the loop
            // and ends the test.
            ShardedJedis jedis = pool.getResource();
            try {
                System.out.println(ts + ": mykey=" + jedis.get("mykey"));
                pool.returnResource(jedis);
            } catch (Exception e) {
                System.out.println(ts + ": Cannot connect to Redis");
                pool.returnBrokenResource(jedis);
            }
            Thread.sleep(500);
        }
    }

    /**
     * Same polling loop as testXY; the sleep's InterruptedException is caught here because main
     * declares no exceptions.
     */
    public static void main(String args[]) {
        while (true) {
            String ts = new SimpleDateFormat("hh:mm:ss").format(new Date());
            ShardedJedis jedis = pool.getResource();
            try {
                System.out.println(ts + ": mykey=" + jedis.get("mykey"));
                pool.returnResource(jedis);
            } catch (Exception e) {
                System.out.println(ts + ": Cannot connect to Redis");
                pool.returnBrokenResource(jedis);
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
