#!/usr/bin/env bash
# STAND-IN setup: (re)creates the stand-in Guacamole's database and user as MariaDB's root
# (socket), then loads the host's tables (schema.sql here) and the extension's activity log schema.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
mysql -u root <<SQL
DROP DATABASE IF EXISTS guacamole_db;
CREATE DATABASE guacamole_db;
CREATE USER IF NOT EXISTS 'guacamole_user'@'localhost' IDENTIFIED BY 'guacamole_stand_in';
CREATE USER IF NOT EXISTS 'guacamole_user'@'127.0.0.1' IDENTIFIED BY 'guacamole_stand_in';
GRANT ALL PRIVILEGES ON guacamole_db.* TO 'guacamole_user'@'localhost';
GRANT ALL PRIVILEGES ON guacamole_db.* TO 'guacamole_user'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
mysql -u root guacamole_db < "$here/schema.sql"
mysql -u root guacamole_db < "$here/../../src/main/resources/schema/activity-log.sql"
echo "guacamole_db is ready: sign in as guacadmin / guacadmin."
