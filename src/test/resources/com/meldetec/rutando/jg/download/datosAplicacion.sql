-- The app's own database (DB 0) at schema version 7, holding the guest user of appData.plist.
CREATE TABLE metadata (id TEXT PRIMARY KEY, value TEXT);
INSERT INTO metadata VALUES ('idInstall', '0'), ('appVersion', '1.0'), ('idUser', '1'), ('version', '7');
CREATE TABLE users (idUser INTEGER PRIMARY KEY, login TEXT, pass TEXT DEFAULT '', suscription TEXT DEFAULT '', purchases TEXT DEFAULT '', lastLogin REAL);
INSERT INTO users (idUser, login) VALUES (1, 'invitado');
CREATE TABLE favorites (id_guia INTEGER, id_user INTEGER, PRIMARY KEY (id_guia, id_user));
CREATE TABLE guias (id_guia INTEGER PRIMARY KEY, zMin, zMax, zOrig, xOrig, yOrig, tipo, area TEXT, map INTEGER, timeStamp REAL, dataVersion INTEGER, defaultPerfil, showPerfil, added, removable, retainedTiles, base TEXT, removed BOOL DEFAULT 0, card TEXT DEFAULT '', openType INTEGER DEFAULT 0, cardType INTEGER DEFAULT 0, deferred BOOL DEFAULT 0);
CREATE TABLE download (id INTEGER PRIMARY KEY, idUser INTEGER, idItem INTEGER, type INTEGER, priority INTEGER, created REAL, fromVersion INTEGER, toVersion INTEGER, downloadedData BOOL DEFAULT 0, downloadedExtra BOOL DEFAULT 0, retainedExtra BOOL DEFAULT 0, canceled BOOL DEFAULT 0, codDownload TEXT, size INTEGER DEFAULT 0, programId TEXT, areaId TEXT, routeData INTEGER DEFAULT 0, connection INTEGER DEFAULT 0, extraSize INTEGER DEFAULT 0, purchasesSize INTEGER DEFAULT 0, purchases TEXT DEFAULT '', pendingPurchases TEXT DEFAULT '', downloadedPurchases BOOL DEFAULT 1, action TEXT DEFAULT '');
CREATE TABLE packages (id_guia INTEGER NOT NULL, id_package TEXT NOT NULL, size INTEGER NOT NULL, downloaded BOOL NOT NULL, PRIMARY KEY (id_guia, id_package));
