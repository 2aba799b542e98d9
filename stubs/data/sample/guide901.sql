-- Sample guide 901 (sold by package 'pack901'): metadata only, no map and no POIs; enough to install.
CREATE TABLE metadata (id TEXT, value TEXT);
INSERT INTO metadata VALUES ('idGuia', '901'), ('tipo', '0'), ('map', '-1');
