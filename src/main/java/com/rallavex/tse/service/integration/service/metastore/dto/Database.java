/*
 * Holds a database name and its string parameter map, with Lombok-generated accessors.
 */
package com.rallavex.tse.service.integration.service.metastore.dto;

import java.util.Map;

import lombok.Data;

@Data
public class Database {

    private String databaseName;

    private Map<String, String> parametersMap;
}
