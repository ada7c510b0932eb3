/*
 * Groups tenant, catalog, database and table name strings; Lombok generates accessors, equality,
 * toString and a logger.
 */
package com.rallavex.tse.service.integration.service.metastore.dto;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Data
@Slf4j
public class DatasetGuid {

    private String tenantName;

    private String catalogName;

    private String databaseBase;

    private String tableName;
}
