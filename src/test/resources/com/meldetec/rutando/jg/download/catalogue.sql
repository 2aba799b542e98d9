-- A small catalogue: guide 1 is free, guide 2 is unlocked by product pack_paid.
CREATE TABLE metadata (id TEXT PRIMARY KEY, value TEXT);
INSERT INTO metadata VALUES ('timestamp', '100');
CREATE TABLE Languages_v2 (code TEXT, onlyUI INTEGER);
INSERT INTO Languages_v2 VALUES ('es', 0);
CREATE TABLE Senda (id_senda INTEGER PRIMARY KEY, id_header INTEGER, dataVersion INTEGER, compatibleVersion INTEGER, status INTEGER, hasPreview INTEGER, removable INTEGER, title_es TEXT);
INSERT INTO Senda VALUES (1, 0, 1, 1, 0, 0, 1, 'Free guide'), (2, 0, 1, 1, 0, 0, 1, 'Paid guide');
CREATE TABLE Area (id_area INTEGER PRIMARY KEY, codArea TEXT);
INSERT INTO Area VALUES (1, 'centro');
CREATE TABLE Area_Senda (id_area INTEGER, id_senda INTEGER, orden INTEGER);
INSERT INTO Area_Senda VALUES (1, 1, 0), (1, 2, 1);
CREATE TABLE Program (id_program INTEGER PRIMARY KEY, id_parent INTEGER, orden INTEGER);
CREATE TABLE SubProgram (id_program INTEGER, id_subprogram INTEGER, orden INTEGER);
CREATE TABLE Program_Area (id_program INTEGER, id_area INTEGER, orden INTEGER);
CREATE TABLE links (groupId TEXT, orden INTEGER, action TEXT);
CREATE TABLE paquetes (paqueteId TEXT, productId TEXT, suscriptions TEXT);
INSERT INTO paquetes VALUES ('1', 'pack_paid', '<suscripciones><suscripcion guia="2" locked="0"/></suscripciones>');
