-- Tardis area tables (PostgreSQL dialect); applied at start.
CREATE TABLE IF NOT EXISTS ts_dataset_partition_instance (
    id BIGSERIAL NOT NULL,
    task_id BIGINT NULL,
    guid VARCHAR(512) NULL,
    task_instance_id BIGINT NULL,
    partition_value VARCHAR(512) NULL,
    partition_create_time TIMESTAMP NULL,
    gmt_create TIMESTAMP NULL,
    gmt_update TIMESTAMP NULL,
    create_operator VARCHAR(128) NULL,
    update_operator VARCHAR(128) NULL,
    PRIMARY KEY (id)
);
CREATE INDEX IF NOT EXISTS ts_dataset_partition_instance_idx_task_partition ON ts_dataset_partition_instance (task_id, partition_value);
