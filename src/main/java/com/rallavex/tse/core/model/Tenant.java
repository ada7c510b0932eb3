/*
 * Serializable tenant record: database id, tenant key, name, two configuration strings and
 * create/update timestamps. Lombok generates its accessors, equals and hashCode.
 */
package com.rallavex.tse.core.model;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 租户
 */
@Data
public class Tenant implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String tenantId;
    private String name;
    private String globalConfig;
    private String strategyConfig;
    private Date gmtCreate;
    private Date gmtUpdate;
}
