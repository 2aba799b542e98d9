-- Sample catalogue (DB 1, datosProyectos.db): guide 900 free (downloadable to users whose subscriptions
-- name it), guide 901 sold by package 'pack901'.
-- Areas 1 'main' (both guides), 2 'ad-fav' (favourites), 3 'premium' (901); program 1 (top) with
-- areas 1 and 3, program 2 the header (-2); links in groups 'home' and 'ayuda'.
CREATE TABLE metadata (id TEXT, value TEXT);
INSERT INTO metadata VALUES ('timestamp', '1');
CREATE TABLE Languages_v2 (code TEXT, onlyUI INTEGER);
INSERT INTO Languages_v2 VALUES ('es-ES', 0);
CREATE TABLE Senda (id_senda INTEGER, id_header INTEGER, textES TEXT, titleES TEXT, areaTextES TEXT,
  id_areaText INTEGER, descripES TEXT, classThumb TEXT, imagen_res INTEGER, defaultProgram INTEGER,
  flags INTEGER, valoracion REAL, dificultad INTEGER, recorridoKm REAL, recorridoMin INTEGER, pendiente REAL,
  cotaMinima REAL, cotaMaxima REAL, pois_count INTEGER, text_count INTEGER, audio_count INTEGER,
  image_count INTEGER, pano_count INTEGER, status INTEGER, hasPreview INTEGER, preview TEXT,
  extraData INTEGER, extraDataType INTEGER, esconderSiCaduca INTEGER, dataVersion INTEGER,
  compatibleVersion INTEGER);
INSERT INTO Senda VALUES (900, 0, 'Sigüenza medieval', 'Casco histórico', '', 1, 'Paseo por el casco', '', 1, 1,
  0, 4, 1, 2.5, 90, 3, 980, 1020, 3, 3, 2, 1, 1, 0, 0, '', 1, 0, 0, 1, 1);
INSERT INTO Senda VALUES (901, 0, 'Castillo y murallas', 'Castillo', '', 3, 'Ruta del castillo', 'thumb_info', 1, 1,
  0, 5, 2, 4, 120, 5, 990, 1050, 2, 2, 0, 1, 0, 0, 0, '', 1, 0, 0, 2, 1);
CREATE TABLE Area (id_area INTEGER, codArea TEXT, titleES TEXT, textES TEXT, textShortES TEXT,
  icnES_res INTEGER, btnES_res INTEGER, esconderSiCaduca INTEGER);
INSERT INTO Area VALUES (1, 'main', 'Sigüenza', 'Guías de Sigüenza', 'Guías', 1, 0, 0);
INSERT INTO Area VALUES (2, 'ad-fav', 'Favoritas', 'Mis guías', 'Favoritas', 0, 0, 0);
INSERT INTO Area VALUES (3, 'premium', 'De pago', 'Guías de pago', 'Pago', 0, 0, 0);
CREATE TABLE Area_Senda (id_area INTEGER, id_senda INTEGER, orden INTEGER);
INSERT INTO Area_Senda VALUES (1, 900, 0), (1, 901, 1), (3, 901, 0);
CREATE TABLE Program (id_program INTEGER, id_parent INTEGER, orden INTEGER, textES TEXT, textShortES TEXT,
  class TEXT, classHead TEXT, color INTEGER, textColor INTEGER, inLinks INTEGER, icon_res INTEGER,
  back_res INTEGER, backOn_res INTEGER);
INSERT INTO Program VALUES (1, 0, 0, 'Visitas a Sigüenza', 'Visita|Visita Sigüenza', 'prg_main', 'head_main',
  255, 16777215, 1, 1, 0, 0);
INSERT INTO Program VALUES (2, -2, 0, 'Cabecera', 'Cabecera', 'prg_letter', 'head_letter', 0, 0, 0, 0, 0, 0);
CREATE TABLE Program_Area (id_program INTEGER, id_area INTEGER, orden INTEGER);
INSERT INTO Program_Area VALUES (1, 1, 0), (1, 3, 1), (2, 1, 0);
CREATE TABLE links (id_link INTEGER, groupId TEXT, orden INTEGER, textES TEXT, imageES_res INTEGER, action TEXT);
INSERT INTO links VALUES (1, 'home', 0, 'Web', 1, 'http://localhost/web'), (2, 'home', 1, 'Teléfono', 0, 'tel:949000000'),
  (3, 'ayuda', 0, 'Ayuda', 0, 'http://localhost/ayuda');
CREATE TABLE paquetes (paqueteId TEXT, productId TEXT, titleES TEXT, shortTextES TEXT, largeTextES TEXT,
  suscriptions TEXT, smallImage_res INTEGER, image_res INTEGER);
INSERT INTO paquetes VALUES ('pack901', 'com.meldetec.guide901', 'Castillo', 'Guía del castillo', 'Guía completa del castillo',
  '<s><e guia="901"/></s>', 1, 1);
CREATE TABLE Senda_Preview (id_senda INTEGER, relevantES INTEGER, showPerfil INTEGER, perfil_res INTEGER,
  audioES_res INTEGER, descripES_res INTEGER, titleES TEXT, showInfo INTEGER, infoES TEXT);
INSERT INTO Senda_Preview VALUES (901, 23, 1, 11, 0, 12, 'Vista previa', 1, 'Dos horas');
CREATE TABLE Senda_Images (id_senda INTEGER, orden INTEGER, id_image INTEGER, zoom REAL, image_res INTEGER);
INSERT INTO Senda_Images VALUES (901, 0, 1, 15, 1);
CREATE TABLE resources_ext (id_resource INTEGER PRIMARY KEY NOT NULL, type INTEGER, dataSize INTEGER,
  scale REAL, downloadable BOOL, external BOOL, data BLOB);
INSERT INTO resources_ext VALUES (1, 0, 73, 2, 0, 0, X'89504e470d0a1a0a0000000d494844520000000400000004080200000026930929000000104944415478da6338212707470cc47100b1631041d34acc0d0000000049454e44ae426082');
INSERT INTO resources_ext VALUES (11, 7, 0, 1, 0, 0, CAST('<x><perfil inc_z="10" dib_zmin="980" dib_zmax="1060" dh="4000" d="1" v="1">990|0|0|1020|2000|1|1050|4000|2</perfil></x>' AS BLOB));
INSERT INTO resources_ext VALUES (12, 2, 0, 1, 0, 0, CAST('Subida al castillo.
Vuelta por la muralla.' AS BLOB));
