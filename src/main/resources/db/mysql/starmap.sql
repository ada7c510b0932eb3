-- starmap 调度服务表（默认表前缀为空）
CREATE TABLE IF NOT EXISTS task (
    id BIGINT NOT NULL AUTO_INCREMENT,
    process_id BIGINT NULL,
    guid VARCHAR(255) NOT NULL,
    tenant_id VARCHAR(128) NOT NULL,
    workspace_id VARCHAR(128) NOT NULL,
    type VARCHAR(64) NOT NULL,
    plugin_config TEXT NULL,
    strategy_config TEXT NULL,
    data LONGTEXT NULL,
    create_operator VARCHAR(64) NULL,
    update_operator VARCHAR(64) NULL,
    delete_operator VARCHAR(64) NULL,
    gmt_create DATETIME NULL,
    gmt_update DATETIME NULL,
    gmt_delete DATETIME NULL,
    is_delete TINYINT(1) NOT NULL DEFAULT 0,
    delete_uuid VARCHAR(64) NOT NULL DEFAULT '',
    PRIMARY KEY (id),
    UNIQUE KEY uk_task_tenant_guid (tenant_id, guid, delete_uuid)
);

CREATE TABLE IF NOT EXISTS task_relation (
    id BIGINT NOT NULL AUTO_INCREMENT,
    pre_id BIGINT NOT NULL,
    post_id BIGINT NOT NULL,
    type TINYINT NULL,
    create_operator VARCHAR(64) NULL,
    update_operator VARCHAR(64) NULL,
    gmt_create DATETIME NULL,
    gmt_update DATETIME NULL,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS task_quartz_schedule (
    id BIGINT NOT NULL AUTO_INCREMENT,
    task_id BIGINT NULL,
    process_id BIGINT NULL,
    type TINYINT NOT NULL,
    config TEXT NULL,
    switch_flag TINYINT(1) NOT NULL DEFAULT 1,
    is_delete TINYINT(1) NOT NULL DEFAULT 0,
    create_operator VARCHAR(64) NULL,
    update_operator VARCHAR(64) NULL,
    gmt_create DATETIME NULL,
    gmt_update DATETIME NULL,
    PRIMARY KEY (id)
);

-- 时间字段为秒级时间戳
CREATE TABLE IF NOT EXISTS task_quartz_trigger (
    id BIGINT NOT NULL AUTO_INCREMENT,
    schedule_id BIGINT NOT NULL,
    type TINYINT NULL,
    memo VARCHAR(512) NULL,
    priority INT NOT NULL DEFAULT 3,
    next_trigger_time BIGINT NULL,
    prev_trigger_time BIGINT NOT NULL DEFAULT 0,
    status TINYINT NOT NULL,
    start_time BIGINT NOT NULL DEFAULT 0,
    end_time BIGINT NOT NULL DEFAULT 0,
    data TEXT NULL,
    create_operator VARCHAR(64) NULL,
    update_operator VARCHAR(64) NULL,
    gmt_create DATETIME NULL,
    gmt_update DATETIME NULL,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS task_instance (
    id BIGINT NOT NULL AUTO_INCREMENT,
    tenant_id VARCHAR(128) NULL,
    workspace_id VARCHAR(128) NULL,
    ctx_id VARCHAR(64) NULL,
    process_id BIGINT NULL,
    task_id BIGINT NOT NULL,
    status TINYINT NULL,
    process_instance_ids VARCHAR(1024) NULL,
    post_task_ids TEXT NULL,
    retry_cnt INT NULL,
    param LONGTEXT NULL,
    result LONGTEXT NULL,
    start_time DATETIME NULL,
    end_time DATETIME NULL,
    create_operator VARCHAR(64) NULL,
    update_operator VARCHAR(64) NULL,
    gmt_create DATETIME NULL,
    gmt_update DATETIME NULL,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS task_process (
    id BIGINT NOT NULL AUTO_INCREMENT,
    tenant_id VARCHAR(128) NULL,
    workspace_id VARCHAR(128) NULL,
    name VARCHAR(255) NULL,
    status TINYINT NULL,
    data LONGTEXT NULL,
    plugin_config TEXT NULL,
    strategy_config TEXT NULL,
    create_operator VARCHAR(64) NULL,
    update_operator VARCHAR(64) NULL,
    delete_operator VARCHAR(64) NULL,
    gmt_create DATETIME NULL,
    gmt_update DATETIME NULL,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS task_process_instance (
    id BIGINT NOT NULL AUTO_INCREMENT,
    process_id BIGINT NULL,
    tenant_id VARCHAR(128) NULL,
    remark VARCHAR(512) NULL,
    start_task_id BIGINT NULL,
    trigger_type TINYINT NULL,
    command_type VARCHAR(64) NULL,
    status TINYINT NULL,
    param LONGTEXT NULL,
    result LONGTEXT NULL,
    start_time DATETIME NULL,
    end_time DATETIME NULL,
    create_operator VARCHAR(64) NULL,
    update_operator VARCHAR(64) NULL,
    gmt_create DATETIME NULL,
    gmt_update DATETIME NULL,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS task_lock (
    lock_name VARCHAR(128) NOT NULL,
    lock_owner VARCHAR(128) NOT NULL,
    expire_time DATETIME NOT NULL,
    gmt_create DATETIME NULL,
    PRIMARY KEY (lock_name)
);

-- trigger_time 为毫秒时间戳
CREATE TABLE IF NOT EXISTS task_common_queue (
    id VARCHAR(64) NOT NULL,
    name VARCHAR(128) NOT NULL,
    message LONGTEXT NULL,
    trigger_time BIGINT NOT NULL,
    fetch_id VARCHAR(64) NULL,
    fetch_time DATETIME NULL,
    gmt_create DATETIME NULL,
    gmt_update DATETIME NULL,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS task_execution_context (
    id VARCHAR(64) NOT NULL,
    task_id BIGINT NOT NULL,
    parallel_no VARCHAR(64) NOT NULL,
    process_instance_ids VARCHAR(1024) NULL,
    task_type VARCHAR(64) NULL,
    trigger_time DATETIME NULL,
    last_check_time DATETIME NULL,
    params LONGTEXT NULL,
    options TEXT NULL,
    task_instance_id BIGINT NULL,
    operator VARCHAR(64) NULL,
    process_task_type VARCHAR(32) NULL,
    gmt_create DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_task_execution_context_task_parallel (task_id, parallel_no)
);

CREATE TABLE IF NOT EXISTS task_pre_execution (
    id BIGINT NOT NULL AUTO_INCREMENT,
    task_id BIGINT NOT NULL,
    process_id BIGINT NOT NULL,
    is_executing TINYINT NOT NULL DEFAULT 0,
    ctx_id VARCHAR(64) NULL,
    process_task_type VARCHAR(32) NULL,
    post_task_ids TEXT NULL,
    params LONGTEXT NULL,
    gmt_create DATETIME NULL,
    PRIMARY KEY (id)
);
