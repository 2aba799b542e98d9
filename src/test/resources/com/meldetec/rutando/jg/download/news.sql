-- A news database with one item; its timestamp (seconds) is the news version.
CREATE TABLE metadata (id TEXT PRIMARY KEY, value TEXT);
INSERT INTO metadata VALUES ('timestamp', '1600000000.5'), ('languages', 'es');
CREATE TABLE paquetes_idx (id_paquete INTEGER PRIMARY KEY, cod_paquete TEXT);
CREATE TABLE paquetes (type INTEGER, id_paquete INTEGER, id_item INTEGER, activo INTEGER);
