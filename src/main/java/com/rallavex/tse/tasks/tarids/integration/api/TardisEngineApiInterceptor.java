/*
 * Before each engine request, looks up the workspaceId header in a static workspace-to-host map.
 * On a match, it points the request at that host on port 8080.
 */
package com.rallavex.tse.tasks.tarids.integration.api;

import com.dtflys.forest.http.ForestRequest;
import com.dtflys.forest.interceptor.Interceptor;

import java.util.HashMap;
import java.util.Map;

public class TardisEngineApiInterceptor implements Interceptor {

    /**
     * The map is static and shared by all requests. TardisEngineProperties fills it at startup and
     * on each config refresh.
     */
    public static Map<String, String> clusterHostMap = new HashMap<>();

    @Override
    public boolean beforeExecute(ForestRequest forestRequest) {
        String workspaceId = forestRequest.getHeaders().get("workspaceId");
        String host = clusterHostMap.get(workspaceId);
        if (host != null) {
            // Only the host is taken from the map; the port is always 8080. Workspaces missing
            // from the map keep the base URL.
            forestRequest.setAddress(host, 8080);
        }
        // Returning true lets every request proceed, whether or not it was redirected.
        return true;
    }
}
