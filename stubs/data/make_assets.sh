#!/usr/bin/env bash
# Rebuilds the seed databases in src/main/assets from the SQL scripts here (needs the sqlite3 CLI).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd); assets="$here/../../src/main/assets"
for name in datosAplicacion datosProyectos initDatosActualidad; do
  rm -f "$assets/$name.db"; sqlite3 "$assets/$name.db" < "$here/$name.sql"
done
