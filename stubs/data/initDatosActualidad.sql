-- Seed of DB 4 (assets/initDatosActualidad.db): the news tables at version 2, with no banners.
CREATE TABLE metadata (id TEXT, value TEXT);
INSERT INTO metadata (id, value) VALUES ('version', '2'), ('timestamp', '0'), ('languages', 'es-ES');
CREATE TABLE Fondo (id_fondo INTEGER, inicio REAL, fin REAL, isGMT INTEGER, textES TEXT, catES TEXT,
  prioridad INTEGER, urlES TEXT, infoES TEXT, btnES TEXT, style INTEGER, bannerTypeES TEXT,
  image BLOB, imageBtnES BLOB, imageBtnOnES BLOB);
CREATE TABLE paquetes_idx (id_paquete INTEGER, cod_paquete TEXT, prioridad INTEGER);
CREATE TABLE paquetes (type INTEGER, id_paquete INTEGER, id_item INTEGER, activo INTEGER);
