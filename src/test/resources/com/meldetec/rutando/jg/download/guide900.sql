-- Test content for guide 900: a small guide with an offline map: one area (Mercator metres) over two zoom levels, 1 + 4 tiles.
CREATE TABLE metadata (id TEXT PRIMARY KEY, value TEXT);
INSERT INTO metadata VALUES ('idGuia', '900'), ('map', '3'), ('zMin', '0'), ('zMax', '1'), ('tipo', '0'),
  ('area', '<xml><area xmin="-10000000" ymin="-10000000" xmax="10000000" ymax="10000000" zmin="0" zmax="1"/></xml>');
CREATE TABLE pois (id INTEGER PRIMARY KEY, nombre TEXT);
INSERT INTO pois VALUES (1, 'Catedral');
