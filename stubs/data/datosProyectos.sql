-- Seed of DB 1 (assets/datosProyectos.db): the catalogue tables, empty. No timestamp, so the app
-- fetches the catalogue from the server on first start.
CREATE TABLE metadata (id TEXT, value TEXT);
CREATE TABLE Languages_v2 (code TEXT, onlyUI INTEGER);
INSERT INTO Languages_v2 (code, onlyUI) VALUES ('es-ES', 0);
CREATE TABLE Senda (id_senda INTEGER, id_header INTEGER, textES TEXT, titleES TEXT, areaTextES TEXT,
  id_areaText INTEGER, descripES TEXT, classThumb TEXT, imagen_res INTEGER, defaultProgram INTEGER,
  flags INTEGER, valoracion REAL, dificultad INTEGER, recorridoKm REAL, recorridoMin INTEGER, pendiente REAL,
  cotaMinima REAL, cotaMaxima REAL, pois_count INTEGER, text_count INTEGER, audio_count INTEGER,
  image_count INTEGER, pano_count INTEGER, status INTEGER, hasPreview INTEGER, preview TEXT,
  extraData INTEGER, extraDataType INTEGER, esconderSiCaduca INTEGER, dataVersion INTEGER,
  compatibleVersion INTEGER);
CREATE TABLE Area (id_area INTEGER, codArea TEXT, titleES TEXT, textES TEXT, textShortES TEXT,
  icnES_res INTEGER, btnES_res INTEGER, esconderSiCaduca INTEGER);
CREATE TABLE Area_Senda (id_area INTEGER, id_senda INTEGER, orden INTEGER);
CREATE TABLE Program (id_program INTEGER, id_parent INTEGER, orden INTEGER, textES TEXT, textShortES TEXT,
  class TEXT, classHead TEXT, color INTEGER, textColor INTEGER, inLinks INTEGER, icon_res INTEGER,
  back_res INTEGER, backOn_res INTEGER);
CREATE TABLE Program_Area (id_program INTEGER, id_area INTEGER, orden INTEGER);
CREATE TABLE links (id_link INTEGER, groupId TEXT, orden INTEGER, textES TEXT, imageES_res INTEGER, action TEXT);
CREATE TABLE paquetes (paqueteId TEXT, productId TEXT, titleES TEXT, shortTextES TEXT, largeTextES TEXT,
  suscriptions TEXT, smallImage_res INTEGER, image_res INTEGER);
CREATE TABLE Senda_Preview (id_senda INTEGER, relevantES INTEGER, showPerfil INTEGER, perfil_res INTEGER,
  audioES_res INTEGER, descripES_res INTEGER, titleES TEXT, showInfo INTEGER, infoES TEXT);
CREATE TABLE Senda_Images (id_senda INTEGER, orden INTEGER, id_image INTEGER, zoom REAL, image_res INTEGER);
CREATE TABLE resources_ext (id_resource INTEGER PRIMARY KEY NOT NULL, type INTEGER, dataSize INTEGER,
  scale REAL, downloadable BOOL, external BOOL, data BLOB);
