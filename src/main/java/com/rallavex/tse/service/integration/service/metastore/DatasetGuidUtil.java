/*
 * Splits a dataset GUID string into tenant, catalog, database and table names, and throws
 * RallavexException when too few dot-separated parts are present.
 */
package com.rallavex.tse.service.integration.service.metastore;

import com.rallavex.tse.common.util.exception.RallavexException;
import com.rallavex.tse.common.util.exception.TseErrorCode;
import com.rallavex.tse.service.integration.service.metastore.dto.DatasetGuid;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * description: 数据集GUID工具类
 */
public class DatasetGuidUtil {

  private static final Logger log = LoggerFactory.getLogger(DatasetGuidUtil.class);

  /**
   * 解析datasetGuid
   */
  public static DatasetGuid parseDatasetGuid(String guid) {
    DatasetGuid datasetGuid = new DatasetGuid();
    // With '#', the table follows it and the text before it holds tenant.catalog.database; e.g.
    // "t.c.db.x#tbl" gives tenant t, catalog c, database "db.x", table tbl.
    if (guid.contains("#")) {
      String[] namesBySplit = guid.split("#");
      datasetGuid.setTableName(namesBySplit[1]);
      namesBySplit = namesBySplit[0].split("\\.");
      if (namesBySplit.length < 3) {
        log.error("guid error : {},guid must has tenantId,catalog name,database name,table name", guid);
        throw new RallavexException(
            TseErrorCode.REQUEST_META_ERROR,
            " guid: " + guid + "  must has tenantId,catalog name,database name,table name");
      }
      datasetGuid.setTenantName(namesBySplit[0]);
      datasetGuid.setCatalogName(namesBySplit[1]);
      if (namesBySplit.length == 3) {
        datasetGuid.setDatabaseBase(namesBySplit[2]);
      } else {
        datasetGuid.setDatabaseBase(String.join(".", Arrays.copyOfRange(namesBySplit, 2, namesBySplit.length)));
      }
    } else {
      // Without '#', the last dot part is the table and all parts between catalog and table form
      // the database; e.g. "t.c.a.b.tbl" gives database "a.b", table tbl.
      String[] namesBySplit = guid.split("\\.");
      // Four parts are needed here but only three with '#', because the table name also comes from
      // the dots.
      if (namesBySplit.length < 4) {
        log.error("guid error : {},guid must has tenantId,catalog name,database name,table name", guid);
        throw new RallavexException(
            TseErrorCode.REQUEST_META_ERROR,
            "guid: " + guid + " must has tenantId,catalog name,database name,table name");
      }
      datasetGuid.setTenantName(namesBySplit[0]);
      datasetGuid.setCatalogName(namesBySplit[1]);
      if (namesBySplit.length == 4) {
        datasetGuid.setDatabaseBase(namesBySplit[2]);
      } else {
        datasetGuid.setDatabaseBase(String.join(".", Arrays.copyOfRange(namesBySplit, 2, namesBySplit.length - 1)));
      }
      datasetGuid.setTableName(namesBySplit[namesBySplit.length - 1]);
    }
    return datasetGuid;
  }
}
