/*
 * Reads redis.properties from the classpath once, when the class loads, and builds a static list
 * of Redis server addresses, either looked up through sentinels or listed directly. Each public
 * operation then opens a new authenticated connection to every listed server in turn, runs one
 * command and closes it. Reads keep the last non-empty answer, keys merges the answers of all
 * servers, and update and del act only on servers where the key already exists. If init fails, or
 * the type is "cluster", the list stays null and every operation returns its empty default without
 * contacting any server.
 */
package com.welvitor.jedis.test;

import com.welvitor.jedis.utils.ExceptionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class RedisHelper {

    private static Logger logger = Logger.getLogger(RedisHelper.class.getName());
    
    /**
     * Set only by init; every operation checks it for null or empty before looping, so a failed or
     * skipped init yields null, an empty list, map or set, rather than an exception.
     */
    private static List<HostAndPort> hostPortList = null;
    /**
     * Sent with auth on every new connection; init replaces this default with the value of
     * redis.passwd, which is null when that key is absent.
     */
    private static String passwd = "";
    
    static {
        // Runs once when the class is first used; any failure is logged rather than rethrown, so
        // the class still loads with hostPortList left null.
        try {
            init();
        } catch (Exception e) {
            logger.info("ShardedJedisSentinelPool init failed..");
            logger.info(ExceptionUtil.getExceptionTrace(e));
        }
    }

    /**
     * 根据指定的KEY获取值<br>
     * 
     * @param key
     * @return String
     */
    public static String get(String key){
        // Servers are asked in list order and a later non-empty answer overwrites an earlier one:
        // if A holds "x" and B lacks the key, the result is "x"; if B holds "y", the result is
        // "y". A failure on one server is printed and the loop moves on to the next.
        String value = null;
        if(null != hostPortList && hostPortList.size() > 0){
            for(int m = 0; m < hostPortList.size(); m++){
                Jedis jedis = null;
                try {
                    jedis = new Jedis(hostPortList.get(m).getHost(), hostPortList.get(m).getPort());
                    jedis.auth(passwd);
                    String tmpValue = jedis.get(key);
                    if(!isEmpty(tmpValue)){
                        value = tmpValue;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (null != jedis) {
                        jedis.close();
                    }
                }
            }
        }
        return value;
    }
    
    /**
     * 根据指定的LIST KEY读取数据列表<br>
     * 
     * @param key
     * @param start
     * @param end
     * @return List<String>
     */
    public static List<String> lrange(String key, int start, int end) {
        // Starts as an empty list, so callers never receive null, even when no server is
        // configured or none holds the key.
        List<String> list = new ArrayList<String>();   
        if(null != hostPortList && hostPortList.size() > 0){
            for(int m = 0; m < hostPortList.size(); m++){
                Jedis jedis = null;
                try {
                    jedis = new Jedis(hostPortList.get(m).getHost(), hostPortList.get(m).getPort());
                    jedis.auth(passwd);
                    List<String> tmpList = jedis.lrange(key, start, end);
                    // A server without the key yields an empty list, which is passed over, so
                    // the last server holding the key wins, as in get.
                    if(null != tmpList && !tmpList.isEmpty()){
                        list = tmpList;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (null != jedis) {
                        jedis.close();
                    }
                }
            }
        }
        return list;
    }
    
    /**
     * 根据指定的KEY读取Map数据<br>
     * 
     * @param key
     * @return Map<String,String>
     */
    public static Map<String, String> hgetAll(String key) {
        // Starts as an empty map, so the result is never null.
        Map<String, String> retMap = new HashMap<String,String>();
        if(null != hostPortList && hostPortList.size() > 0){
            for(int m = 0; m < hostPortList.size(); m++){
                Jedis jedis = null;
                try {
                    jedis = new Jedis(hostPortList.get(m).getHost(), hostPortList.get(m).getPort());
                    jedis.auth(passwd);
                    Map<String, String> tmpMap = jedis.hgetAll(key);
                    // As in lrange, an empty map from a later server is passed over and does
                    // not replace a map found earlier.
                    if(null != tmpMap && !tmpMap.isEmpty()){
                        retMap = tmpMap;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (null != jedis) {
                        jedis.close();
                    }
                }
            }
        }
        return retMap;
    }
    
    /**
     * 根据指定的KEY和MAP K-V获取MAP对应的值<br>
     * 
     * @param key
     * @param field
     * @return String
     */
    public static String hget(String key, String field) {
        // Follows the same last-non-empty-wins rule as get, for one field of a hash.
        String retValue = null;
        if(null != hostPortList && hostPortList.size() > 0){
            for(int m = 0; m < hostPortList.size(); m++){
                Jedis jedis = null;
                try {
                    jedis = new Jedis(hostPortList.get(m).getHost(), hostPortList.get(m).getPort());
                    jedis.auth(passwd);
                    String tmpValue = jedis.hget(key, field);
                    if(!isEmpty(tmpValue)){
                        retValue = tmpValue;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (null != jedis) {
                        jedis.close();
                    }
                }
            }
        }
        return retValue;
    }
    
    /**
     * 查询所有节点上匹配pattern的KEY<br>
     * 
     * @param pattern
     * @return Set<String>
     */
    public static Set<String> keys(String pattern) {
        // Answers from all servers are merged; the HashSet drops a key name reported by more than
        // one server.
        Set<String> keySet = new HashSet<String>();
        if(null != hostPortList && hostPortList.size() > 0){
            for(int m = 0; m < hostPortList.size(); m++){
                Jedis jedis = null;
                try {
                    jedis = new Jedis(hostPortList.get(m).getHost(), hostPortList.get(m).getPort());
                    jedis.auth(passwd);
                    Set<String> tmpSet = jedis.keys(pattern);
                    if(null != tmpSet){
                        keySet.addAll(tmpSet);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (null != jedis) {
                        jedis.close();
                    }
                }
            }
        }
        return keySet;
    }

    /**
     * 根据指定的KEY修改Value<br>
     * 
     * @param key
     * @param value
     * @return String
     */
    public static String update(String key, String value) {

        // A server is written only if the key already exists there, so update never creates a key.
        // The result is the reply of the last such server, or null when no server had the key.
        String retValue = null;
        if(null != hostPortList && hostPortList.size() > 0){
            for(int m = 0; m < hostPortList.size(); m++){
                Jedis jedis = null;
                try {
                    jedis = new Jedis(hostPortList.get(m).getHost(), hostPortList.get(m).getPort());
                    jedis.auth(passwd);
                    if (jedis.exists(key)) {
                        String tmpValue = jedis.set(key, value);
                        if(null != tmpValue){
                            retValue = tmpValue;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (null != jedis) {
                        jedis.close();
                    }
                }
            }
        }
        return retValue;
    }
    
    /**
     * 删除指定的KEY<br>
     * 
     * @param key
     * @return Long
     */
    public static Long del(String key){
        // Each server holding the key deletes it, but the result is the count from the last such
        // server, not a total: a key on A and B gives 1, not 2. It is null when no server had the
        // key.
        Long retValue = null;
        if(null != hostPortList && hostPortList.size() > 0){
            for(int m = 0; m < hostPortList.size(); m++){
                Jedis jedis = null;
                try {
                    jedis = new Jedis(hostPortList.get(m).getHost(), hostPortList.get(m).getPort());
                    jedis.auth(passwd);
                    if (jedis.exists(key)) {
                        retValue = jedis.del(key);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (null != jedis) {
                        jedis.close();
                    }
                }
            }
        }
        return retValue;
    }
    
    
    /**
     * 读取redis.properties并初始化Redis服务器列表<br>
     * 
     * @throws Exception
     */
    private static void init() throws Exception {
        
        // DefaultResourceLoader resolves a path with no prefix as a classpath resource.
        ResourceLoader resourceLoader = new DefaultResourceLoader();
        Resource resource = resourceLoader.getResource("redis.properties");
        if (resource.exists()) {
            Properties props = new Properties();
            try (InputStream in = resource.getInputStream()) {
                props.load(in);
            } catch (IOException e) {
                throw new Exception("read redis.properties error.");
            }
            // A missing type or "sentinel" selects sentinel lookup, "none" reads the servers
            // directly, "cluster" builds no list, and any other value throws.
            String redisServerType = props.getProperty("redis.server.type");
            passwd = props.getProperty("redis.passwd");
            if (null == redisServerType
                    || "sentinel".equals(redisServerType)) {
                // Master names are checked before sentinels are read, so a missing redis.master is
                // reported first.
                List<String> masters = getMastersByPros(props);
                if(null == masters || masters.size() == 0){
                    throw new Exception("cannot get the masters configure from the properties.");
                }
                Set<String> sentinels = getServersByPros(props);
                if(null == sentinels || sentinels.size() == 0){
                    throw new Exception("cannot get the sentinels configure from the properties.");
                } 
                hostPortList = initSentinels(sentinels, masters);
            } else if("cluster".equals(redisServerType)) {
                // cluster模式下不初始化服务器列表
            } else if("none".equals(redisServerType)){
                hostPortList = getHostPortList(props);
            } else {
                throw new Exception("cannot recognize the server type in redis.properties");
            }
        } else {
            throw new Exception("cannot find the redis.properties of the classpath.");
        }
    }
    
    /**
     * 获取sentinels配置<br>
     * 
     * @param props
     * @return Set<String>
     */
    private static Set<String> getServersByPros(Properties props){
        
        Set<String> sentinels = null;
        if (null != props) {
            // redis.server names entries, not addresses; each name's address comes from
            // "<name>.host" and "<name>.port". For example, "s1, s2" with s1.host=hostA and
            // s1.port=26379 yields "hostA:26379". The regex also strips spaces around each comma.
            String servers = props.getProperty("redis.server").trim();
            if (!isEmpty(servers)) {
                sentinels = new HashSet<String>();
                String[] serverArr = servers.split("\\s*,\\s*");
                for (String ser : serverArr) {
                    String serHost = props.getProperty(ser + ".host").trim();
                    String serPort = props.getProperty(ser + ".port").trim();
                    // An entry whose host or port is blank is skipped, and the set merges
                    // duplicate addresses.
                    if (!isEmpty(serHost) && !isEmpty(serPort)) {
                        sentinels.add(serHost + ":" + serPort);
                    }
                }
            }
        }
        return sentinels;
    }
    
    /**
     * 获取Redis服务器的配置<br>
     * 
     * @param props
     * @return List<HostAndPort>
     */
    private static List<HostAndPort> getHostPortList(Properties props){
        // This local list shadows the static field; init assigns the returned list to the field.
        List<HostAndPort> hostPortList = null;
        if (null != props) {
            String servers = props.getProperty("redis.server").trim();
            if (!isEmpty(servers)) {
                hostPortList = new ArrayList<HostAndPort>();
                String[] serverArr = servers.split("\\s*,\\s*");
                for (String ser : serverArr) {
                    String serHost = props.getProperty(ser + ".host").trim();
                    String serPort = props.getProperty(ser + ".port").trim();
                    // No blank check is made here; a port that is not a number throws
                    // NumberFormatException, which init passes up to the static block's log.
                    HostAndPort hostAndPort = new HostAndPort(serHost, Integer.parseInt(serPort));
                    hostPortList.add(hostAndPort);
                }
            }
        }
        return hostPortList;
    }
    
    /**
     * 获取Master Name的配置<br>
     * 
     * @param props
     * @return List<String>
     */
    private static List<String> getMastersByPros(Properties props){
        
        List<String> masterList = null;
        if (null != props) {
            String masters = props.getProperty("redis.master").trim();
            if (!isEmpty(masters)) {
                masterList = new ArrayList<String>();
                // Split on a bare comma, then each name is trimmed separately.
                String[] masterArr = masters.split(",");
                for (String ms : masterArr) {
                    masterList.add(ms.trim());
                }
            }
        }
        return masterList;
    }
    
    
    /**
     * 初始化Sentinels<br>
     * 
     * @param sentinels
     * @param masters
     * @return List<HostAndPort>
     */
    private static List<HostAndPort> initSentinels(Set<String> sentinels, List<String> masters) {

        // For each master name, the sentinels are asked in the set's iteration order until one
        // returns an address. That address is added and the inner loop breaks. A master that no
        // sentinel resolves is left out, so the result can hold fewer entries than masters.
        List<HostAndPort> shardMasters = new ArrayList<HostAndPort>();
        Iterator<String> iterator = masters.iterator();
        while (iterator.hasNext()) {
            String masterName = iterator.next();
            HostAndPort master = null;
            Iterator<String> sentinelit = sentinels.iterator();
            while (sentinelit.hasNext()) {
                // Turns the "host:port" string built by getServersByPros back into its two parts.
                HostAndPort hap = toHostAndPort(Arrays.asList(sentinelit.next().split(":")));
                Jedis jedis = null;
                try {
                    jedis = new Jedis(hap.getHost(), hap.getPort());
                    if (null == master) {
                        List<String> hostAndPort = jedis.sentinelGetMasterAddrByName(masterName);
                        if (null != hostAndPort && hostAndPort.size() > 0) {
                            master = toHostAndPort(hostAndPort);
                            shardMasters.add(master);
                            jedis.disconnect();
                            break;
                        }
                    }
                } catch (JedisConnectionException e) {
                    // A sentinel that cannot be reached is logged, and the next sentinel is asked
                    // for the same master.
                    logger.error("Cannot connect to sentinel running @ " + hap
                            + ". Trying next one.");
                } finally {
                    jedis.close();
                }
            }
        }
        return shardMasters;
    }

    /**
     * Expects a two-element list, host first and port second, which is the shape
     * sentinelGetMasterAddrByName returns and the shape the split in initSentinels produces.
     */
    private static HostAndPort toHostAndPort(List<String> getMasterAddrByNameResult) {
        String host = getMasterAddrByNameResult.get(0);
        int port = Integer.parseInt(getMasterAddrByNameResult.get(1));
        return new HostAndPort(host, port);
    }

    /**
     * Only null and "" count as empty; a string of spaces does not.
     */
    private static boolean isEmpty(String str) {
        if (null == str || "".equals(str)) {
            return true;
        }
        return false;
    }
}
