/*
 * Refreshable configuration for the engine client: base host, per-workspace host overrides, retry
 * count and polling intervals. At startup, and again after each refresh-scope refresh, the
 * overrides are parsed and copied into the interceptor's static host map, which is how they take
 * effect on requests.
 */
package com.rallavex.tse.tasks.tarids.integration.api;

import com.rallavex.starmap.common.utils.CollectionUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.cloud.context.scope.refresh.RefreshScopeRefreshedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Data
@RefreshScope
@Component
public class TardisEngineProperties implements InitializingBean, ApplicationListener<RefreshScopeRefreshedEvent> {

    private static final Logger log = LoggerFactory.getLogger(TardisEngineProperties.class);

    @Value("${tardis.airengine.host:}")
    private String host;

    @Value("${tardis.airengine.clusterHostMap:}")
    private List<String> clusterHostMap;

    /**
     * The default of 2 is given both in the placeholder and in the field initializer.
     */
    @Value("${tardis.airengine.retryTimes:2}")
    private int reflectRetryTimes = 2;

    @Value("${tardis.airengine.pollingTimeIntervalMap:5,5,10,20,40,60,90}")
    private String reflectPollingTimeIntervalMapString;

    @Override
    public void afterPropertiesSet() throws Exception {
        // At startup, entries are only added; nothing is removed.
        TardisEngineApiInterceptor.clusterHostMap.putAll(parseClusterHostMap());
    }

    private Map<String, String> parseClusterHostMap() {
        Map<String, String> map = new HashMap<>();
        if (CollectionUtils.isEmpty(clusterHostMap)) {
            return map;
        }
        for (String clusterHosts : clusterHostMap) {
            String[] clusterHostArray = clusterHosts.split(",");
            for (String clusterHost : clusterHostArray) {
                // A pair with no "/" makes clusterHostPair[1] throw
                // ArrayIndexOutOfBoundsException. Parts after a second "/" are ignored, and a
                // repeated workspace keeps the last host seen.
                String[] clusterHostPair = clusterHost.split("/");
                map.put(clusterHostPair[0], clusterHostPair[1]);
            }
        }
        log.info("parseClusterHostMap: {}", map);
        return map;
    }

    @Override
    public void onApplicationEvent(RefreshScopeRefreshedEvent refreshScopeRefreshedEvent) {
        // Refreshed hosts overwrite old ones, and removed workspaces go back to the default host.
        Map<String, String> refreshed = parseClusterHostMap();
        TardisEngineApiInterceptor.clusterHostMap.putAll(refreshed);
        TardisEngineApiInterceptor.clusterHostMap.keySet().retainAll(refreshed.keySet());
    }

    /**
     * The list position becomes the key and the parsed number the value. For example, "5,5,10"
     * gives {0=5, 1=5, 2=10}. An entry that fails Long.valueOf, including one with spaces such as
     * " 10", is logged and skipped, leaving a gap: "5,x,10" gives {0=5, 2=10}. A blank string
     * gives an empty map.
     */
    public Map<Integer, Long> getReflectPollingTimeIntervalMap() {
        if (StringUtils.isBlank(reflectPollingTimeIntervalMapString)) {
            return Collections.emptyMap();
        }
        String[] pollingTimeIntervalsArray = reflectPollingTimeIntervalMapString.split(",");

        Map<Integer, Long> pollingTimeIntervalsMap = new HashMap<>();
        for (int i = 0; i < pollingTimeIntervalsArray.length; i++) {
            try {
                Long seconds = Long.valueOf(pollingTimeIntervalsArray[i]);
                pollingTimeIntervalsMap.put(i, seconds);
            } catch (Exception e) {
                log.error("parse pollingTimeIntervals error", e);
            }
        }
        return pollingTimeIntervalsMap;
    }
}
