#!/usr/bin/env bash
# Rebuilds the seed databases in src/main/assets from the SQL scripts here (needs the sqlite3 CLI).
# No catalogue is seeded: the first start downloads it from the server in full.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd); assets="$here/../../src/main/assets"
for name in datosAplicacion initDatosActualidad; do
  rm -f "$assets/$name.db"; sqlite3 "$assets/$name.db" < "$here/$name.sql"
done
