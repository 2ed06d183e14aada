#!/bin/sh
# Rebuilds src/main/assets/database/cymetec.db from src/main/sql/schema.sql (needs the sqlite3 CLI).
set -e
dir=$(cd "$(dirname "$0")" && pwd)
db="$dir/../assets/database/cymetec.db"
mkdir -p "$(dirname "$db")"
rm -f "$db"
sqlite3 -bail "$db" < "$dir/schema.sql"
sqlite3 "$db" "VACUUM;"
