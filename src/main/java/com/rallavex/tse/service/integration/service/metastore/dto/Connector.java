/*
 * Holds a connector name and its string parameter map; Lombok generates accessors.
 */
package com.rallavex.tse.service.integration.service.metastore.dto;

import java.util.Map;

import lombok.Data;

@Data
public class Connector {

    private String connectorName;

    private Map<String, String> parametersMap;
}
