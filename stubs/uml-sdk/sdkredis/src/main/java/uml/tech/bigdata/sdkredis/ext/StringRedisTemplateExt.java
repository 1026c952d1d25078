package uml.tech.bigdata.sdkredis.ext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.DefaultTypedTuple;
import org.springframework.data.redis.core.SessionCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.ZSetOperations.TypedTuple;

/**
 * Stand-in for the in-house SDK's StringRedisTemplate with a few multi-key helpers.
 */
public class StringRedisTemplateExt extends StringRedisTemplate {

    private StringRedisTemplate sessions;

    public StringRedisTemplateExt(RedisConnectionFactory connectionFactory) {
        super(connectionFactory);
    }

    /**
     * The template that runs this one's SessionCallbacks (a cluster's: see RedisSDK.cluster).
     */
    public void setSessions(StringRedisTemplate sessions) {
        this.sessions = sessions;
    }

    @Override
    public <T> T execute(SessionCallback<T> session) {
        return sessions == null ? super.execute(session) : sessions.execute(session);
    }

    /**
     * Each key's value, keyed by the full key, as MGET gives them: null for a key that does not exist.
     */
    public Map<String, String> mgetByKeys(Collection<String> keys) {
        List<String> keyList = new ArrayList<>(keys);
        List<String> values = opsForValue().multiGet(keyList);
        Map<String, String> result = new HashMap<>();
        for (int i = 0; values != null && i < keyList.size(); i++) {
            result.put(keyList.get(i), values.get(i));
        }
        return result;
    }

    /**
     * The hash's values of the fields that exist, in a map the caller may change.
     */
    public Map<String, String> hmget(String key, Collection<String> fields) {
        List<String> fieldList = new ArrayList<>(fields);
        List<Object> values = opsForHash().multiGet(key, new ArrayList<>(fieldList));
        Map<String, String> result = new HashMap<>();
        for (int i = 0; i < fieldList.size(); i++) {
            if (values.get(i) != null) {
                result.put(fieldList.get(i), values.get(i).toString());
            }
        }
        return result;
    }

    public Long zadd(String key, Map<String, Double> memberScores) {
        Set<TypedTuple<String>> tuples = new HashSet<>();
        memberScores.forEach((member, score) -> tuples.add(new DefaultTypedTuple<>(member, score)));
        return opsForZSet().add(key, tuples);
    }
}
