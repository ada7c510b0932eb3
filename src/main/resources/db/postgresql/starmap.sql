-- starmap 调度服务表, PostgreSQL 版本 (与 db/mysql/starmap.sql 相同的表; 默认表前缀为空)
-- TINYINT(1) 列为 SMALLINT; Java Boolean 参数经下面的隐式转换写入/比较 SMALLINT 列 (建转换需超级用户)
CREATE OR REPLACE FUNCTION starmap_bool_to_int2(boolean) RETURNS smallint AS 'SELECT CASE WHEN $1 THEN 1 ELSE 0 END::smallint' LANGUAGE sql IMMUTABLE STRICT;
DROP CAST IF EXISTS (boolean AS smallint);
CREATE CAST (boolean AS smallint) WITH FUNCTION starmap_bool_to_int2(boolean) AS IMPLICIT;

CREATE TABLE IF NOT EXISTS task (
    id BIGSERIAL NOT NULL,
    process_id BIGINT NULL,
    guid VARCHAR(255) NOT NULL,
    tenant_id VARCHAR(128) NOT NULL,
    workspace_id VARCHAR(128) NOT NULL,
    type VARCHAR(64) NOT NULL,
    plugin_config TEXT NULL,
    strategy_config TEXT NULL,
    data TEXT NULL,
    create_operator VARCHAR(64) NULL,
    update_operator VARCHAR(64) NULL,
    delete_operator VARCHAR(64) NULL,
    gmt_create TIMESTAMP NULL,
    gmt_update TIMESTAMP NULL,
    gmt_delete TIMESTAMP NULL,
    is_delete SMALLINT NOT NULL DEFAULT 0,
    delete_uuid VARCHAR(64) NOT NULL DEFAULT '',
    PRIMARY KEY (id),
    CONSTRAINT uk_task_tenant_guid UNIQUE (tenant_id, guid, delete_uuid)
);

CREATE TABLE IF NOT EXISTS task_relation (
    id BIGSERIAL NOT NULL,
    pre_id BIGINT NOT NULL,
    post_id BIGINT NOT NULL,
    type SMALLINT NULL,
    create_operator VARCHAR(64) NULL,
    update_operator VARCHAR(64) NULL,
    gmt_create TIMESTAMP NULL,
    gmt_update TIMESTAMP NULL,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS task_quartz_schedule (
    id BIGSERIAL NOT NULL,
    task_id BIGINT NULL,
    process_id BIGINT NULL,
    type SMALLINT NOT NULL,
    config TEXT NULL,
    switch_flag SMALLINT NOT NULL DEFAULT 1,
    is_delete SMALLINT NOT NULL DEFAULT 0,
    create_operator VARCHAR(64) NULL,
    update_operator VARCHAR(64) NULL,
    gmt_create TIMESTAMP NULL,
    gmt_update TIMESTAMP NULL,
    PRIMARY KEY (id)
);

-- 时间字段为秒级时间戳
CREATE TABLE IF NOT EXISTS task_quartz_trigger (
    id BIGSERIAL NOT NULL,
    schedule_id BIGINT NOT NULL,
    type SMALLINT NULL,
    memo VARCHAR(512) NULL,
    priority INT NOT NULL DEFAULT 3,
    next_trigger_time BIGINT NULL,
    prev_trigger_time BIGINT NOT NULL DEFAULT 0,
    status SMALLINT NOT NULL,
    start_time BIGINT NOT NULL DEFAULT 0,
    end_time BIGINT NOT NULL DEFAULT 0,
    data TEXT NULL,
    create_operator VARCHAR(64) NULL,
    update_operator VARCHAR(64) NULL,
    gmt_create TIMESTAMP NULL,
    gmt_update TIMESTAMP NULL,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS task_instance (
    id BIGSERIAL NOT NULL,
    tenant_id VARCHAR(128) NULL,
    workspace_id VARCHAR(128) NULL,
    ctx_id VARCHAR(64) NULL,
    process_id BIGINT NULL,
    task_id BIGINT NOT NULL,
    status SMALLINT NULL,
    process_instance_ids VARCHAR(1024) NULL,
    post_task_ids TEXT NULL,
    retry_cnt INT NULL,
    param TEXT NULL,
    result TEXT NULL,
    start_time TIMESTAMP NULL,
    end_time TIMESTAMP NULL,
    create_operator VARCHAR(64) NULL,
    update_operator VARCHAR(64) NULL,
    gmt_create TIMESTAMP NULL,
    gmt_update TIMESTAMP NULL,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS task_process (
    id BIGSERIAL NOT NULL,
    tenant_id VARCHAR(128) NULL,
    workspace_id VARCHAR(128) NULL,
    name VARCHAR(255) NULL,
    status SMALLINT NULL,
    data TEXT NULL,
    plugin_config TEXT NULL,
    strategy_config TEXT NULL,
    create_operator VARCHAR(64) NULL,
    update_operator VARCHAR(64) NULL,
    delete_operator VARCHAR(64) NULL,
    gmt_create TIMESTAMP NULL,
    gmt_update TIMESTAMP NULL,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS task_process_instance (
    id BIGSERIAL NOT NULL,
    process_id BIGINT NULL,
    tenant_id VARCHAR(128) NULL,
    remark VARCHAR(512) NULL,
    start_task_id BIGINT NULL,
    trigger_type SMALLINT NULL,
    command_type VARCHAR(64) NULL,
    status SMALLINT NULL,
    param TEXT NULL,
    result TEXT NULL,
    start_time TIMESTAMP NULL,
    end_time TIMESTAMP NULL,
    create_operator VARCHAR(64) NULL,
    update_operator VARCHAR(64) NULL,
    gmt_create TIMESTAMP NULL,
    gmt_update TIMESTAMP NULL,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS task_lock (
    lock_name VARCHAR(128) NOT NULL,
    lock_owner VARCHAR(128) NOT NULL,
    expire_time TIMESTAMP NOT NULL,
    gmt_create TIMESTAMP NULL,
    PRIMARY KEY (lock_name)
);

-- trigger_time 为毫秒时间戳
CREATE TABLE IF NOT EXISTS task_common_queue (
    id VARCHAR(64) NOT NULL,
    name VARCHAR(128) NOT NULL,
    message TEXT NULL,
    trigger_time BIGINT NOT NULL,
    fetch_id VARCHAR(64) NULL,
    fetch_time TIMESTAMP NULL,
    gmt_create TIMESTAMP NULL,
    gmt_update TIMESTAMP NULL,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS task_execution_context (
    id VARCHAR(64) NOT NULL,
    task_id BIGINT NOT NULL,
    parallel_no VARCHAR(64) NOT NULL,
    process_instance_ids VARCHAR(1024) NULL,
    task_type VARCHAR(64) NULL,
    trigger_time TIMESTAMP NULL,
    last_check_time TIMESTAMP NULL,
    params TEXT NULL,
    options TEXT NULL,
    task_instance_id BIGINT NULL,
    operator VARCHAR(64) NULL,
    process_task_type VARCHAR(32) NULL,
    gmt_create TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    CONSTRAINT uk_task_execution_context_task_parallel UNIQUE (task_id, parallel_no)
);

CREATE TABLE IF NOT EXISTS task_pre_execution (
    id BIGSERIAL NOT NULL,
    task_id BIGINT NOT NULL,
    process_id BIGINT NOT NULL,
    is_executing SMALLINT NOT NULL DEFAULT 0,
    ctx_id VARCHAR(64) NULL,
    process_task_type VARCHAR(32) NULL,
    post_task_ids TEXT NULL,
    params TEXT NULL,
    gmt_create TIMESTAMP NULL,
    PRIMARY KEY (id)
);
