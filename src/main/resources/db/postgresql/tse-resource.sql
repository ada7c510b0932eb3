-- tse 资源表, PostgreSQL 版本 (与 db/mysql/tse-resource.sql 相同的表)
CREATE TABLE IF NOT EXISTS ts_tenant (
    id BIGSERIAL NOT NULL,
    name VARCHAR(256) NULL,
    tenant_id VARCHAR(128) NOT NULL,
    global_config TEXT NULL,
    strategy_config TEXT NULL,
    is_delete SMALLINT NOT NULL DEFAULT 0,
    gmt_create TIMESTAMP NULL,
    gmt_update TIMESTAMP NULL,
    gmt_delete TIMESTAMP NULL,
    create_operator VARCHAR(128) NULL,
    update_operator VARCHAR(128) NULL,
    delete_operator VARCHAR(128) NULL,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS ts_datasource_config (
    id BIGSERIAL NOT NULL,
    tenant_id VARCHAR(128) NULL,
    name VARCHAR(256) NULL,
    type VARCHAR(64) NULL,
    config TEXT NULL,
    gmt_create TIMESTAMP NULL,
    gmt_update TIMESTAMP NULL,
    create_operator VARCHAR(128) NULL,
    update_operator VARCHAR(128) NULL,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS ts_resource_file (
    id BIGSERIAL NOT NULL,
    tenant_id VARCHAR(128) NOT NULL,
    resource_code VARCHAR(256) NOT NULL,
    name VARCHAR(256) NULL,
    size BIGINT NULL,
    gmt_create TIMESTAMP NULL,
    gmt_update TIMESTAMP NULL,
    create_operator VARCHAR(128) NULL,
    update_operator VARCHAR(128) NULL,
    PRIMARY KEY (id),
    CONSTRAINT ts_resource_file_uk_tenant_code UNIQUE (tenant_id, resource_code)
);

CREATE TABLE IF NOT EXISTS ts_resource_file_fragment (
    id BIGSERIAL NOT NULL,
    resource_file_id BIGINT NOT NULL,
    fragment_index INT NOT NULL,
    content BYTEA NULL,
    gmt_create TIMESTAMP NULL,
    gmt_update TIMESTAMP NULL,
    create_operator VARCHAR(128) NULL,
    update_operator VARCHAR(128) NULL,
    PRIMARY KEY (id)
);
