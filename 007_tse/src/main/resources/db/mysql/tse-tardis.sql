-- Tardis area tables (MySQL dialect); applied at start.
CREATE TABLE IF NOT EXISTS ts_dataset_partition_instance (
    id                    BIGINT       NOT NULL AUTO_INCREMENT,
    task_id               BIGINT       NULL,
    guid                  VARCHAR(512) NULL,
    task_instance_id      BIGINT       NULL,
    partition_value       VARCHAR(512) NULL,
    partition_create_time DATETIME     NULL,
    gmt_create            DATETIME     NULL,
    gmt_update            DATETIME     NULL,
    create_operator       VARCHAR(128) NULL,
    update_operator       VARCHAR(128) NULL,
    PRIMARY KEY (id),
    KEY idx_task_partition (task_id, partition_value(191))
);
