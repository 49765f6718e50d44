-- Esquema MySQL: empreses dels programes d'entrevistes i el magatzem de formularis (opencms)
CREATE DATABASE IF NOT EXISTS entrevistes CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS entrevistes_biz CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS opencms CHARACTER SET utf8mb4;

CREATE TABLE IF NOT EXISTS entrevistes.Empreses (
	id INT AUTO_INCREMENT PRIMARY KEY,
	nom_empresa VARCHAR(500), CIF VARCHAR(50), sector VARCHAR(500), codi_postal VARCHAR(20),
	contacte_nom_persona VARCHAR(500), contacte_telefon VARCHAR(100), contacte_carrec VARCHAR(500),
	contacte_email VARCHAR(500), web VARCHAR(500), domicili VARCHAR(500), poblacio VARCHAR(500),
	comentari_sollicituds TEXT, comentari_sollicituds2 TEXT, comentari_sollicituds3 TEXT, comentari_sollicituds4 TEXT,
	centre_solicitat_1 VARCHAR(200), centre_solicitat_2 VARCHAR(200), centre_solicitat_3 VARCHAR(200),
	centre_solicitat_4 VARCHAR(200), centre_solicitat_5 VARCHAR(200), centre_solicitat_6 VARCHAR(200),
	centre_solicitat_7 VARCHAR(200), centre_solicitat_8 VARCHAR(200), centre_solicitat_9 VARCHAR(200),
	centre_solicitat_10 VARCHAR(200), caa VARCHAR(200), caa_descripcio TEXT, codi_export VARCHAR(200), codi_export_descripcio TEXT, sic VARCHAR(200),
	total_centres_sollicitats INT, hash_centres_solicitats VARCHAR(500), data_creacio DATETIME, zona VARCHAR(200)
) CHARACTER SET utf8mb4;
CREATE TABLE IF NOT EXISTS entrevistes_biz.Empreses LIKE entrevistes.Empreses;

CREATE TABLE IF NOT EXISTS opencms.FM_DADESGENERALS (
	IDDADESGENERALS VARCHAR(20) PRIMARY KEY,
	IDFORMULARI INT, DATAENVIAMENT DATETIME, CODIFORMULARI VARCHAR(100), ISWEBFORMS VARCHAR(1),
	EMPRESA VARCHAR(500), NIF VARCHAR(50), EMAIL VARCHAR(500), IDSECTOR VARCHAR(50), CODIPOSTAL VARCHAR(20),
	NOM VARCHAR(500), COGNOMS VARCHAR(500), TELEFON VARCHAR(100), CARREC VARCHAR(500), WEB VARCHAR(500),
	MUNICIPI VARCHAR(500), ADRECA VARCHAR(500)
) CHARACTER SET utf8mb4;
CREATE TABLE IF NOT EXISTS opencms.FM_DADESESPECIFIQUES (
	IDDADESGENERALS VARCHAR(20), NOMCAMP VARCHAR(500), VALORCAMP VARCHAR(2000)
) CHARACTER SET utf8mb4;
