-- Sample news (DB 5, datosActualidad.db; as DB 4 it is initDatosActualidad.db), version 2, ES.
-- Banners 1 and 3 run until 2100; banner 2 runs from 2096 (UTC seconds). Banner 2 belongs to package 1
-- (the product of guide 901) and is shown only while that package is active. The images are
-- blobs here; importing the database writes them out as f_<id> (news_res/ holds those files).
CREATE TABLE metadata (id TEXT, value TEXT);
INSERT INTO metadata VALUES ('version', '2'), ('timestamp', '1'), ('languages', 'es-ES');
CREATE TABLE Fondo (id_fondo INTEGER, inicio REAL, fin REAL, isGMT INTEGER, textES TEXT, catES TEXT,
  prioridad INTEGER, urlES TEXT, infoES TEXT, btnES TEXT, style INTEGER, bannerTypeES TEXT,
  image BLOB, imageBtnES BLOB, imageBtnOnES BLOB);
INSERT INTO Fondo VALUES (1, 0, 4102444800, 1, '<b>Bienvenidos</b> a Sigüenza', 'Noticias', 5,
  'showguide://900', 'Ver guía', '', 0, '', X'89504e470d0a1a0a0000000d494844520000000400000004080200000026930929000000104944415478da6338212707470cc47100b1631041d34acc0d0000000049454e44ae426082', NULL, NULL);
INSERT INTO Fondo VALUES (2, 4000000000, 4102444800, 1, 'Nueva ruta del castillo', 'Novedades%$100', 3,
  '', '', '', 0, '', X'89504e470d0a1a0a0000000d494844520000000400000004080200000026930929000000104944415478da6338212707470cc47100b1631041d34acc0d0000000049454e44ae426082', NULL, NULL);
INSERT INTO Fondo VALUES (3, 0, 4102444800, 1, 'Horarios de visita', 'Noticias', 4,
  '', '', '', 0, '', X'89504e470d0a1a0a0000000d494844520000000400000004080200000026930929000000104944415478da6338212707470cc47100b1631041d34acc0d0000000049454e44ae426082', NULL, NULL);
CREATE TABLE paquetes_idx (id_paquete INTEGER, cod_paquete TEXT, prioridad INTEGER);
INSERT INTO paquetes_idx VALUES (1, 'com.meldetec.guide901', 0);
CREATE TABLE paquetes (type INTEGER, id_paquete INTEGER, id_item INTEGER, activo INTEGER);
INSERT INTO paquetes VALUES (0, 1, 2, 1);
