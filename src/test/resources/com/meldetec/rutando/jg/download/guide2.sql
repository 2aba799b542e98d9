-- Guide 2, without a map; the catalogue sells it as pack_paid.
CREATE TABLE metadata (id TEXT PRIMARY KEY, value TEXT);
INSERT INTO metadata VALUES ('idGuia', '2'), ('map', '-1'), ('tipo', '0');
CREATE TABLE pois (id INTEGER PRIMARY KEY, nombre TEXT);
INSERT INTO pois VALUES (1, 'Castillo');
