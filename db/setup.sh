#!/usr/bin/env bash
# Installs MariaDB when missing, starts it on 127.0.0.1:3306 with a data folder of its own (or
# reuses one already answering there), and creates the database with db/schema.sql.
# Usage: db/setup.sh [database] [--fresh]   (default database: member; --fresh drops it first)
set -euo pipefail
DB=${1:-member}
FRESH=${2:-}
DATA=${MEMBER_DB_DATA:-/var/tmp/member-mariadb}
SOCK=$DATA/mysqld.sock
HERE=$(cd "$(dirname "$0")" && pwd)

if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin --protocol=socket -S "$SOCK" -uroot ping >/dev/null 2>&1; then
  if [ ! -d "$DATA/mysql" ]; then
    mkdir -p "$DATA"
    mariadb-install-db --user=root --datadir="$DATA" --auth-root-authentication-method=socket >/dev/null
  fi
  (mariadbd --user=root --datadir="$DATA" --socket="$SOCK" --port=3306 --bind-address=127.0.0.1 \
     --pid-file="$DATA/mysqld.pid" --character-set-server=utf8mb4 --log-error="$DATA/error.log" >/dev/null 2>&1 &)
  for _ in $(seq 1 60); do
    mariadb-admin --protocol=socket -S "$SOCK" -uroot ping >/dev/null 2>&1 && break
    sleep 1
  done
fi
SQL="mariadb --protocol=socket -S $SOCK -uroot"
$SQL -e "CREATE USER IF NOT EXISTS 'member'@'127.0.0.1' IDENTIFIED BY 'member';
         GRANT ALL ON \`member%\`.* TO 'member'@'127.0.0.1';"
[ "$FRESH" = "--fresh" ] && $SQL -e "DROP DATABASE IF EXISTS \`$DB\`"
if [ -z "$($SQL -N -e "SHOW DATABASES LIKE '$DB'")" ]; then
  $SQL -e "CREATE DATABASE \`$DB\` DEFAULT CHARACTER SET utf8mb4"
  $SQL "$DB" < "$HERE/schema.sql"
fi
echo "MariaDB ready: database $DB on 127.0.0.1:3306"
