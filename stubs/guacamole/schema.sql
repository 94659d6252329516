--
-- STAND-IN for Apache Guacamole's MySQL schema (guacamole-auth-jdbc-mysql): only the tables
-- and columns that this extension's SQL and the stand-in use. Not Guacamole's own file.
--

CREATE TABLE guacamole_entity (
  entity_id INT          NOT NULL AUTO_INCREMENT,
  name      VARCHAR(128) NOT NULL,
  type      ENUM('USER', 'USER_GROUP') NOT NULL,
  PRIMARY KEY (entity_id),
  UNIQUE KEY guacamole_entity_name_scope (type, name)
);

CREATE TABLE guacamole_user (
  user_id       INT         NOT NULL AUTO_INCREMENT,
  entity_id     INT         NOT NULL,
  password_hash BINARY(32)  NOT NULL,
  password_salt BINARY(32),
  password_date DATETIME    NOT NULL,
  disabled      BOOLEAN     NOT NULL DEFAULT 0,
  expired       BOOLEAN     NOT NULL DEFAULT 0,
  PRIMARY KEY (user_id),
  UNIQUE KEY guacamole_user_single_entity (entity_id),
  FOREIGN KEY (entity_id) REFERENCES guacamole_entity (entity_id) ON DELETE CASCADE
);

CREATE TABLE guacamole_user_attribute (
  user_id         INT           NOT NULL,
  attribute_name  VARCHAR(128)  NOT NULL,
  attribute_value VARCHAR(4096) NOT NULL,
  PRIMARY KEY (user_id, attribute_name),
  FOREIGN KEY (user_id) REFERENCES guacamole_user (user_id) ON DELETE CASCADE
);

CREATE TABLE guacamole_user_group (
  user_group_id INT     NOT NULL AUTO_INCREMENT,
  entity_id     INT     NOT NULL,
  disabled      BOOLEAN NOT NULL DEFAULT 0,
  PRIMARY KEY (user_group_id),
  UNIQUE KEY guacamole_user_group_single_entity (entity_id),
  FOREIGN KEY (entity_id) REFERENCES guacamole_entity (entity_id) ON DELETE CASCADE
);

CREATE TABLE guacamole_user_group_member (
  user_group_id    INT NOT NULL,
  member_entity_id INT NOT NULL,
  PRIMARY KEY (user_group_id, member_entity_id),
  FOREIGN KEY (user_group_id) REFERENCES guacamole_user_group (user_group_id) ON DELETE CASCADE,
  FOREIGN KEY (member_entity_id) REFERENCES guacamole_entity (entity_id) ON DELETE CASCADE
);

CREATE TABLE guacamole_connection (
  connection_id   INT          NOT NULL AUTO_INCREMENT,
  connection_name VARCHAR(128) NOT NULL,
  protocol        VARCHAR(32)  NOT NULL,
  PRIMARY KEY (connection_id)
);

CREATE TABLE guacamole_connection_parameter (
  connection_id   INT           NOT NULL,
  parameter_name  VARCHAR(128)  NOT NULL,
  parameter_value VARCHAR(4096) NOT NULL,
  PRIMARY KEY (connection_id, parameter_name),
  FOREIGN KEY (connection_id) REFERENCES guacamole_connection (connection_id) ON DELETE CASCADE
);

CREATE TABLE guacamole_connection_permission (
  entity_id     INT NOT NULL,
  connection_id INT NOT NULL,
  permission    ENUM('READ', 'UPDATE', 'DELETE', 'ADMINISTER') NOT NULL,
  PRIMARY KEY (entity_id, connection_id, permission),
  FOREIGN KEY (connection_id) REFERENCES guacamole_connection (connection_id) ON DELETE CASCADE,
  FOREIGN KEY (entity_id) REFERENCES guacamole_entity (entity_id) ON DELETE CASCADE
);

CREATE TABLE guacamole_system_permission (
  entity_id  INT NOT NULL,
  permission ENUM('CREATE_CONNECTION', 'CREATE_CONNECTION_GROUP', 'CREATE_SHARING_PROFILE',
                  'CREATE_USER', 'CREATE_USER_GROUP', 'AUDIT', 'ADMINISTER') NOT NULL,
  PRIMARY KEY (entity_id, permission),
  FOREIGN KEY (entity_id) REFERENCES guacamole_entity (entity_id) ON DELETE CASCADE
);

CREATE TABLE guacamole_connection_history (
  history_id           INT          NOT NULL AUTO_INCREMENT,
  username             VARCHAR(128) NOT NULL,
  remote_host          VARCHAR(256),
  connection_id        INT,
  connection_name      VARCHAR(128) NOT NULL,
  sharing_profile_name VARCHAR(128),
  start_date           DATETIME     NOT NULL,
  end_date             DATETIME,
  PRIMARY KEY (history_id),
  KEY guacamole_connection_history_start_date (start_date),
  FOREIGN KEY (connection_id) REFERENCES guacamole_connection (connection_id) ON DELETE SET NULL
);

-- The first admin, guacadmin / guacadmin: SHA-256 of the password and the uppercase hex salt.
SET @salt = UNHEX(SHA2(UUID(), 256));
INSERT INTO guacamole_entity (name, type) VALUES ('guacadmin', 'USER');
INSERT INTO guacamole_user (entity_id, password_hash, password_salt, password_date)
SELECT entity_id, UNHEX(SHA2(CONCAT('guacadmin', HEX(@salt)), 256)), @salt, NOW()
FROM guacamole_entity WHERE name = 'guacadmin' AND type = 'USER';
INSERT INTO guacamole_system_permission (entity_id, permission)
SELECT entity_id, 'ADMINISTER' FROM guacamole_entity WHERE name = 'guacadmin' AND type = 'USER';
