-- Test content for guide 901, without a map; the sample catalogue sells it in package pack901.
CREATE TABLE metadata (id TEXT PRIMARY KEY, value TEXT);
INSERT INTO metadata VALUES ('idGuia', '901'), ('map', '-1'), ('tipo', '0');
CREATE TABLE pois (id INTEGER PRIMARY KEY, nombre TEXT);
INSERT INTO pois VALUES (1, 'Castillo');
