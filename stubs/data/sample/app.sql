-- Sample rows of DB 0 (datosAplicacion.db): guide 900 installed at data version 1. The table is
-- created only where the app's seed has not made it.
CREATE TABLE IF NOT EXISTS guias (id_guia INTEGER PRIMARY KEY, zMin REAL, zMax REAL, zOrig REAL, xOrig REAL,
  yOrig REAL, tipo INTEGER, area TEXT, map INTEGER, timeStamp REAL, dataVersion INTEGER, defaultPerfil INTEGER,
  showPerfil INTEGER, added INTEGER, removable INTEGER, retainedTiles INTEGER, base TEXT, lastAccess REAL,
  removed BOOL DEFAULT 0, card TEXT DEFAULT '', openType INTEGER DEFAULT 0, cardType INTEGER DEFAULT 0,
  deferred BOOL DEFAULT 0);
INSERT INTO guias (id_guia, zMin, zMax, zOrig, xOrig, yOrig, tipo, area, map, timeStamp, dataVersion,
  defaultPerfil, showPerfil, added, removable, retainedTiles, base, lastAccess, card, openType, cardType)
VALUES (900, 12, 19, 15, -293905.7, 5022465.4, 0,
  '<areas><area xmin="-294600" ymin="5021800" xmax="-293200" ymax="5023100" radio="0" zmin="12" zmax="19" clip="1"/></areas>',
  0, 1, 1, 0, 1, 1, 1, 0, '900.db', 0, '', 0, -1);
