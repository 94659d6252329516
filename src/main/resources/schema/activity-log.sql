--
-- The activity log's tables, for the Guacamole MySQL / MariaDB database.
-- Apply once: mysql guacamole_db < activity-log.sql
--

CREATE TABLE bg_audit_event (
  event_id    BIGINT       NOT NULL AUTO_INCREMENT,
  event_time  DATETIME     NOT NULL,
  category    VARCHAR(32)  NOT NULL,
  action      VARCHAR(64)  NOT NULL,
  outcome     VARCHAR(16)  NOT NULL,
  actor       VARCHAR(128),
  remote_addr VARCHAR(256),
  target_type VARCHAR(32),
  target_name VARCHAR(128),
  detail      TEXT,
  source      VARCHAR(32)  NOT NULL,
  PRIMARY KEY (event_id),
  KEY bg_audit_event_time (event_time)
);

CREATE TABLE bg_setting (
  name       VARCHAR(128) NOT NULL,
  value      VARCHAR(1024),
  updated_by VARCHAR(128),
  PRIMARY KEY (name)
);
