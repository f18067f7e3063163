#!/usr/bin/env bash
# Makes the local PostgreSQL database ready: installs and starts the server when needed, creates
# the role and the database when missing, and applies the schema. Safe to run again.
# Usage: scripts/db-setup.sh [database]   (default: renrora)
set -euo pipefail

db="${1:-renrora}"
user="${RENRORA_DB_USER:-renrora}"
password="${RENRORA_DB_PASSWORD:-renrora}"
schema="$(cd "$(dirname "$0")/.." && pwd)/src/main/resources/schema.sql"

as_postgres() {
    if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else sudo -u postgres "$@"; fi
}

if ! compgen -G "/usr/lib/postgresql/*/bin/postgres" >/dev/null; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
if ! pg_isready -q -h localhost; then
    pg_lsclusters --no-header | while read -r version cluster _; do
        pg_ctlcluster "$version" "$cluster" start || true
    done
    for _ in $(seq 30); do pg_isready -q -h localhost && break; sleep 1; done
fi

as_postgres psql -q -v ON_ERROR_STOP=1 -v user="$user" -v password="$password" -v db="$db" <<'SQL'
SELECT format('CREATE ROLE %I LOGIN PASSWORD %L', :'user', :'password')
 WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'user') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'db', :'user')
 WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'db') \gexec
SQL

PGOPTIONS="-c client_min_messages=warning" PGPASSWORD="$password" psql -q -v ON_ERROR_STOP=1 -h localhost -U "$user" -d "$db" -f "$schema"
echo "Database '$db' is ready."
