-- Sample guide 900 (<ext>/guide/900.db; its external files go to <ext>/guide/900_res/, taken from
-- guide900_res/ here). Language ES. Coordinates are spherical Mercator metres.
-- POIs: p1 (card ficha1, audio, searchable, routable), p2 (URL card, keyframes, map reference),
-- p3 (hidden, kept out of the main list). Groups 1.. and 10.., combo 'tipo', two accesses,
-- one track with three points, one symbol, the map reference, icons for markers and AR.
-- pois.zp is only read as the AR marker size factor (ArScreen passes Poi.getAltitude as ARItem size).
CREATE TABLE metadata (id TEXT, value TEXT);
INSERT INTO metadata VALUES ('idGuia', '900'), ('mapCard', 'ficha1'), ('mapCardIcon', 'ic_card'),
  ('combo_list', 'tipo'), ('combo_filtered_list', 'tipo'), ('combo_vive_list', 'tipo'),
  ('zMin', '12'), ('zMax', '19'), ('zOrig', '15'), ('xOrig', '-293905.7'), ('yOrig', '5022465.4'), ('tipo', '1'),
  ('map', '0'), ('area', '<areas><area xmin="-294600" ymin="5021800" xmax="-293200" ymax="5023100" radio="0" zmin="12" zmax="19" clip="1"/></areas>');
CREATE TABLE languages (id_lang TEXT, code TEXT, suffix TEXT, localizable_res INTEGER);
INSERT INTO languages VALUES ('1', 'es-ES', 'es', 501);
CREATE TABLE modes (id INTEGER, services INTEGER);
INSERT INTO modes VALUES (1, 1024);
CREATE TABLE iconos (id TEXT, image_res INTEGER, offsetX REAL, offsetY REAL, rotate INTEGER, gl INTEGER, height REAL);
INSERT INTO iconos VALUES ('poi_std', 1, 0, 0, 0, 0, 0), ('poi_sel', 1, 0, 0, 0, 1, 10), ('sym1', 1, 0, 0, 0, 0, 0),
  ('ra_final', 1, 0, 0, 0, 1, 6), ('ra_final_selec', 1, 0, 0, 0, 1, 5), ('ra_base_textos', 1, 0, 0, 0, 1, 4),
  ('ra_base_textos_selec', 1, 0, 0, 0, 1, 3), ('ra_flecha_abj', 1, 0, 0, 0, 1, 2), ('ra_flecha_arr', 1, 0, 0, 0, 1, 1);
CREATE TABLE pois (id TEXT, descripES TEXT, infoES TEXT, keys TEXT, grupo INTEGER, grupoFilterList INTEGER,
  grupoViveList INTEGER, routeId INTEGER, showFicha INTEGER, ficha TEXT, hidden INTEGER, showGPS INTEGER,
  showAR INTEGER, showRef INTEGER, miniFlags INTEGER, icono TEXT, icono_gl TEXT, icono_gl_selec TEXT,
  icono_desp TEXT, icono_ref TEXT, icono_ar TEXT, icono_ar_selec TEXT, icono_ficha TEXT, icono_brujula TEXT,
  insideAR INTEGER, outsideAR INTEGER, ar_min REAL, ar_max REAL, xp REAL, yp REAL, zp REAL,
  origX REAL, origY REAL, origZ REAL, intervalos TEXT, zoom_min REAL, zoom_max REAL,
  nameES_res INTEGER, autoguideES_res INTEGER, image_ficha_res INTEGER, filterGroups TEXT);
INSERT INTO pois VALUES ('p1', 'Catedral', '<b>Siglo XII</b>', 'catedral iglesia', 1, 1, 1, -1, 1, 'ficha1', 0, 1,
  1, 0, 147, 'poi_std', 'poi_sel', 'poi_sel', 'poi_std', 'poi_std', 'poi_sel', 'poi_sel', 'poi_std', '',
  1, 1, 0, 500, -293905.7, 5022465.4, 1, 0, 0, -1, '', 12, 19, 301, 302, 1, 'tipo1');
INSERT INTO pois VALUES ('p2', 'Castillo', '', 'castillo fortaleza', 5, 5, 5, -1, 1, 'http://localhost/castillo', 0, 1,
  0, 1, 18, 'poi_std', '', '', 'poi_std', 'poi_std', '', '', 'poi_std', '',
  0, 0, 0, -1, -293660.8, 5022672.1, 1, -293660.8, 5022672.1, 16, '-293660.8|5022672.1|12;-293600|5022700|16', 12, 19, 0, 0, 0, 'tipo2');
INSERT INTO pois VALUES ('p3', 'Plaza Mayor', '', 'plaza', 12, 12, 12, -1, 0, '', 1, 0,
  0, 0, 32, 'poi_std', '', '', '', '', '', '', '', '',
  0, 0, 0, -1, -294106.1, 5022229.2, 1, 0, 0, -1, '', 12, 19, 0, 0, 0, 'tipo1');
CREATE TABLE pois_fichas (id TEXT, ficha TEXT, imageCount INTEGER, panoCount INTEGER, audioES_res INTEGER,
  altura REAL, useLocation INTEGER, longitud REAL, latitud REAL, icono TEXT, tituloES TEXT, tipoES TEXT,
  categoriaES TEXT, metadataES TEXT, pano TEXT, imagenes TEXT, videos TEXT);
INSERT INTO pois_fichas VALUES ('ficha1', 'CardScreen2', 1, 1, 303, 0, 1, -2.6402, 41.0686, 'poi_std',
  'Catedral de Santa María', 'Monumento', 'Arte', 'm1',
  '<panoramicas><pano id="pn1" pois="p1,p2" distance="400" fov="90"><poi id="p1" factorx="1" factorz="1"/></pano></panoramicas>',
  '<imagenes><img id_imagen="img1"/></imagenes>', '<videos><video id_video="v1"/></videos>');
CREATE TABLE pois_metadata (id TEXT, emptyHead INTEGER, head_res INTEGER, html_res INTEGER);
INSERT INTO pois_metadata VALUES ('m1', 0, 601, 602);
CREATE TABLE pois_imagenes (id TEXT, image_res INTEGER, tituloES TEXT, descripES TEXT, autorES TEXT,
  masinfoES TEXT, metadataES TEXT, gps TEXT);
INSERT INTO pois_imagenes VALUES ('img1', 1, 'Fachada', 'Fachada oeste', 'Archivo', '', '', '-2.6402;41.0686');
CREATE TABLE pois_videos (id TEXT, video_res INTEGER, video_url TEXT, tituloES TEXT, descripES TEXT,
  autorES TEXT, masinfoES TEXT, metadataES TEXT, gps TEXT);
INSERT INTO pois_videos VALUES ('v1', 402, '', 'Vídeo de la catedral', '', 'Archivo', '', '', '');
CREATE TABLE pano (id_pano TEXT, tituloES TEXT, descripES TEXT, tipo INTEGER, distance REAL, fov REAL,
  fovMin REAL, fovMax REAL, hAngle REAL, hAngleMin REAL, hAngleMax REAL, vAngle REAL, vAngleMin REAL,
  vAngleMax REAL, offsetN REAL, x REAL, y REAL, xMinRef REAL, yMinRef REAL, xMaxRef REAL, yMaxRef REAL);
INSERT INTO pano VALUES ('pn1', 'Crucero', 'Vista del crucero', 0, 30, 1.5708, -1, -1, 0, -3.1416, 3.1416, 0,
  -1.5, 1.5, 0, -293905.7, 5022465.4, -294000, 5022400, -293800, 5022550);
CREATE TABLE pano_levels (id_pano TEXT, level INTEGER, front_res INTEGER, right_res INTEGER, left_res INTEGER,
  back_res INTEGER, top_res INTEGER, bottom_res INTEGER);
INSERT INTO pano_levels VALUES ('pn1', 0, 701, 701, 701, 701, 701, 701);
CREATE TABLE pois_grupos (id INTEGER, range INTEGER, orden INTEGER, descripES TEXT, descrip_shortES TEXT,
  keysES TEXT, image_res INTEGER);
INSERT INTO pois_grupos VALUES (1, 0, 1, 'Centro $[position] de $[count]', 'Centro $[position]', 'centro', 0),
  (10, 0, 2, 'Afueras', 'Afueras', '', 0);
CREATE TABLE pois_combos (combo_id TEXT, orden INTEGER, id INTEGER, descripES TEXT, keysES TEXT,
  parent_id TEXT, image_res INTEGER);
INSERT INTO pois_combos VALUES ('tipo', 0, 0, 'Todos', '', '', 0), ('tipo', 1, 1, 'Iglesias', 'templo', '', 0),
  ('tipo', 2, 2, 'Castillos', 'fortaleza', '', 0);
CREATE TABLE mapRef ([default] INTEGER, routeId INTEGER, mapa_ref_res INTEGER, xmin_ref REAL, ymin_ref REAL,
  xmax_ref REAL, ymax_ref REAL);
INSERT INTO mapRef VALUES (1, 0, 1, -294600, 5021800, -293200, 5023100);
CREATE TABLE accesos (id INTEGER, textoES TEXT, ficha TEXT, image_res INTEGER, id_poi TEXT);
INSERT INTO accesos VALUES (1, 'Entrada', '', 0, 'p1'), (2, 'Web del castillo', 'http://localhost/castillo', 1, '');
CREATE TABLE sendas (id INTEGER, color INTEGER, escalas TEXT, recorrido_res INTEGER, niveles_res INTEGER,
  infos_res INTEGER);
INSERT INTO sendas VALUES (1, 16711680, '', 801, 802, 803);
CREATE TABLE obj_carto (icono TEXT, tipo INTEGER, xp REAL, yp REAL, ag REAL, zoom_min REAL, zoom_max REAL,
  intervalos TEXT);
INSERT INTO obj_carto VALUES ('sym1', 0, -294106.1, 5022229.2, 45, 12, 19, '');
CREATE TABLE resources_ext (id_resource INTEGER PRIMARY KEY NOT NULL, type INTEGER, dataSize INTEGER,
  scale REAL, downloadable BOOL, external BOOL, data BLOB);
INSERT INTO resources_ext VALUES (1, 0, 73, 2, 0, 0, X'89504e470d0a1a0a0000000d494844520000000400000004080200000026930929000000104944415478da6338212707470cc47100b1631041d34acc0d0000000049454e44ae426082');
INSERT INTO resources_ext VALUES (301, 1, 4, 1, 0, 1, NULL), (302, 1, 4, 1, 0, 1, NULL), (303, 1, 4, 1, 0, 1, NULL),
  (402, 11, 4, 1, 0, 1, NULL);
INSERT INTO resources_ext VALUES (501, 6, 0, 1, 0, 0,
  CAST('<items><item id="Guide.Title">Sigüenza medieval</item><item id="Guide.Route">Ruta</item></items>' AS BLOB));
INSERT INTO resources_ext VALUES (601, 5, 0, 1, 0, 0, CAST('<h1>Catedral</h1>' AS BLOB));
INSERT INTO resources_ext VALUES (602, 5, 0, 1, 0, 0, CAST('<!--template--><p>Templo románico.</p>' AS BLOB));
INSERT INTO resources_ext VALUES (701, 11, 73, 1, 0, 0, X'89504e470d0a1a0a0000000d494844520000000400000004080200000026930929000000104944415478da6338212707470cc47100b1631041d34acc0d0000000049454e44ae426082');
INSERT INTO resources_ext VALUES (801, 8, 0, 1, 0, 0, CAST('<r nver="3" v="1" minV="0.5" maxV="5"><pt x="-293905.7" y="5022465.4" z="1000" dh="0" d="0"/><pt x="-293660.8" y="5022672.1" z="1010" dh="320" d="320"/><pt x="-294106.1" y="5022229.2" z="990" dh="900" d="580"/></r>' AS BLOB));
INSERT INTO resources_ext VALUES (802, 10, 0, 1, 0, 0, CAST('<n><niv zoom="12" nver="3"><pt i="0"/><pt i="1"/><pt i="2"/></niv></n>' AS BLOB));
INSERT INTO resources_ext VALUES (803, 9, 0, 1, 0, 0, CAST('<w><pt p="P1" d="0"/><pt p="p3" d="900"/><pt p="nada" d="950"/></w>' AS BLOB));
