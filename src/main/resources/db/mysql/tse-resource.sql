-- tse 资源表: 租户、数据源配置、资源文件及其内容分片
CREATE TABLE IF NOT EXISTS ts_tenant (
    id              BIGINT       NOT NULL AUTO_INCREMENT,
    name            VARCHAR(256) NULL,
    tenant_id       VARCHAR(128) NOT NULL,
    global_config   TEXT         NULL,
    strategy_config TEXT         NULL,
    is_delete       TINYINT(1)   NOT NULL DEFAULT 0,
    gmt_create      DATETIME     NULL,
    gmt_update      DATETIME     NULL,
    gmt_delete      DATETIME     NULL,
    create_operator VARCHAR(128) NULL,
    update_operator VARCHAR(128) NULL,
    delete_operator VARCHAR(128) NULL,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS ts_datasource_config (
    id              BIGINT       NOT NULL AUTO_INCREMENT,
    tenant_id       VARCHAR(128) NULL,
    name            VARCHAR(256) NULL,
    type            VARCHAR(64)  NULL,
    config          TEXT         NULL,
    gmt_create      DATETIME     NULL,
    gmt_update      DATETIME     NULL,
    create_operator VARCHAR(128) NULL,
    update_operator VARCHAR(128) NULL,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS ts_resource_file (
    id              BIGINT       NOT NULL AUTO_INCREMENT,
    tenant_id       VARCHAR(128) NOT NULL,
    resource_code   VARCHAR(256) NOT NULL,
    name            VARCHAR(256) NULL,
    size            BIGINT       NULL,
    gmt_create      DATETIME     NULL,
    gmt_update      DATETIME     NULL,
    create_operator VARCHAR(128) NULL,
    update_operator VARCHAR(128) NULL,
    PRIMARY KEY (id),
    UNIQUE KEY uk_tenant_code (tenant_id, resource_code)
);

CREATE TABLE IF NOT EXISTS ts_resource_file_fragment (
    id               BIGINT     NOT NULL AUTO_INCREMENT,
    resource_file_id BIGINT     NOT NULL,
    fragment_index   INT        NOT NULL,
    content          LONGBLOB   NULL,
    gmt_create       DATETIME   NULL,
    gmt_update       DATETIME   NULL,
    create_operator  VARCHAR(128) NULL,
    update_operator  VARCHAR(128) NULL,
    PRIMARY KEY (id)
);
