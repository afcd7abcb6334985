-- Tables of the id builders. <prefix> is the table name given to the builder's constructor:
-- new IdBuilder("<prefix>", initId) works on <prefix>_idBuilder, and so on.
-- IdBuilder and IdBuilderForAppid both name their table <prefix>_idBuilder, so the two need
-- different prefixes: IdBuilderForAppid's is written <appidPrefix> here.

-- IdBuilder: the last id built for each aid
CREATE TABLE IF NOT EXISTS <prefix>_idBuilder (
	aid INT NOT NULL,
	id INT NOT NULL DEFAULT 0,
	PRIMARY KEY (aid)
);

-- IdBuilderForAppid: the last id built for each appid
CREATE TABLE IF NOT EXISTS <appidPrefix>_idBuilder (
	appid VARCHAR(64) NOT NULL,
	id INT NOT NULL DEFAULT 0,
	PRIMARY KEY (appid)
);

-- IdBuilderForGameId: the last id built for each aid and gameId
CREATE TABLE IF NOT EXISTS <prefix>_idBuilderForGameId (
	aid INT NOT NULL,
	gameId INT NOT NULL,
	id INT NOT NULL DEFAULT 0,
	PRIMARY KEY (aid, gameId)
);

-- IdBuilderForZhuliId: the last id built for each aid and zlid
CREATE TABLE IF NOT EXISTS <prefix>_idBuilderForZhuliId (
	aid INT NOT NULL,
	zlid INT NOT NULL,
	id INT NOT NULL DEFAULT 0,
	PRIMARY KEY (aid, zlid)
);
