--liquibase formatted sql

--changeset permission:1
CREATE TABLE item (
    id VARCHAR(1000) PRIMARY KEY,
    parent_id VARCHAR(1000),
    mtime TIMESTAMP
);
CREATE TABLE item_param (
    item_id VARCHAR(1000) NOT NULL REFERENCES item (id) ON DELETE CASCADE,
    param VARCHAR(1000) NOT NULL,
    mtime TIMESTAMP
);
CREATE TABLE role_replacement (
    role VARCHAR(1000) NOT NULL,
    replacement VARCHAR(1000) NOT NULL,
    profile_replacement BOOLEAN NOT NULL,
    PRIMARY KEY (role, replacement)
);
CREATE INDEX role_replacement_replacement ON role_replacement (replacement);
CREATE TABLE consumer_offset (
    topic_partition VARCHAR(300) PRIMARY KEY,
    consumer_offset BIGINT NOT NULL,
    mtime TIMESTAMP
);
CREATE TABLE node_state (
    key_col VARCHAR(300) PRIMARY KEY,
    value_col VARCHAR(1000) NOT NULL,
    mtime TIMESTAMP
);
