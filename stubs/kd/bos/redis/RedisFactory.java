/*
 * Stand-in for the platform's Redis factory (kd.bos.redis): one Jedis pool for each URL (host:port).
 */
package kd.bos.redis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisPool;

public class RedisFactory {

	private static final Map<String, JedisPool> pools = new ConcurrentHashMap<>();

	public static JedisClient getJedisClient(String url) {
		JedisPool pool = pools.computeIfAbsent(url, u -> {
			HostAndPort hostAndPort = HostAndPort.from(u);
			return new JedisPool(hostAndPort.getHost(), hostAndPort.getPort());
		});
		return new JedisClient(pool.getResource());
	}
}
