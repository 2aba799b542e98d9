-- Seed of DB 0 (assets/datosAplicacion.db): app state at schema version 7, with the guest user.
CREATE TABLE metadata (id TEXT, value TEXT);
INSERT INTO metadata (id, value) VALUES ('idInstall', '0'), ('appVersion', '1'), ('idUser', '1'), ('version', '7');
CREATE TABLE users (idUser INTEGER PRIMARY KEY, login TEXT, pass TEXT, suscription TEXT DEFAULT '',
  purchases TEXT DEFAULT '', lastLogin REAL DEFAULT 0);
INSERT INTO users (idUser, login, pass, suscription, purchases, lastLogin) VALUES (1, 'invitado', '', '', '', 0);
CREATE TABLE favorites (id_guia INTEGER NOT NULL, id_user INTEGER NOT NULL, PRIMARY KEY (id_guia, id_user));
CREATE TABLE guias (id_guia INTEGER PRIMARY KEY, zMin REAL, zMax REAL, zOrig REAL, xOrig REAL, yOrig REAL,
  tipo INTEGER, area TEXT, map INTEGER, timeStamp REAL, dataVersion INTEGER, defaultPerfil INTEGER,
  showPerfil INTEGER, added INTEGER, removable INTEGER, retainedTiles INTEGER, base TEXT, lastAccess REAL,
  removed BOOL DEFAULT 0, card TEXT DEFAULT '', openType INTEGER DEFAULT 0, cardType INTEGER DEFAULT 0,
  deferred BOOL DEFAULT 0);
CREATE TABLE download (id INTEGER PRIMARY KEY, idUser INTEGER, idItem INTEGER, type INTEGER, priority INTEGER,
  created REAL, fromVersion INTEGER, toVersion INTEGER, downloadedData INTEGER, downloadedExtra INTEGER,
  retainedExtra INTEGER, canceled INTEGER DEFAULT 0, codDownload TEXT, size INTEGER,
  programId TEXT, areaId TEXT, routeData INTEGER DEFAULT 0, connection INTEGER DEFAULT 0,
  extraSize INTEGER DEFAULT 0, purchasesSize INTEGER DEFAULT 0, purchases TEXT DEFAULT '',
  pendingPurchases TEXT DEFAULT '', downloadedPurchases BOOL DEFAULT 1, action TEXT DEFAULT '');
CREATE TABLE packages (id_guia INTEGER NOT NULL, id_package TEXT NOT NULL, size INTEGER NOT NULL,
  downloaded BOOL NOT NULL, PRIMARY KEY (id_guia, id_package));
