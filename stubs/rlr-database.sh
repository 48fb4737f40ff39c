#!/bin/bash
# Starts the stand-in for the RLR Oracle database: a local PostgreSQL server (installed when it
# is missing) with the role and database rlr (password rlr), loaded from stubs/rlr-database.sql.
set -e
cd "$(dirname "$0")"
if [ ! -x /etc/init.d/postgresql ]; then
	apt-get update
	apt-get install -y postgresql
fi
/etc/init.d/postgresql start
runuser -u postgres -- psql -v ON_ERROR_STOP=1 <<'SQL'
DROP DATABASE IF EXISTS rlr;
DROP ROLE IF EXISTS rlr;
CREATE ROLE rlr LOGIN PASSWORD 'rlr';
CREATE DATABASE rlr OWNER rlr;
SQL
PGPASSWORD=rlr psql -h localhost -U rlr -d rlr -v ON_ERROR_STOP=1 -q -f rlr-database.sql
