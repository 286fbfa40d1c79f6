-- Stand-in for the server installation's database: the tables that the upgrade steps read
CREATE TABLE IF NOT EXISTS pricerlabel_properties (
  ID BIGINT PRIMARY KEY,
  PROPERTY_NAME VARCHAR(64),
  VALUE VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS transceiver (
  TRXHWID VARCHAR(32)
);
