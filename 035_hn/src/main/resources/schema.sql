-- the counties of the province, by their id on the nj platform (the farm database)
CREATE TABLE IF NOT EXISTS farm.t_hunan_county (
    countyId VARCHAR(16) PRIMARY KEY,
    countyName VARCHAR(64)
);
INSERT IGNORE INTO farm.t_hunan_county VALUES ('430124', '宁乡市'), ('430181', '浏阳市'), ('430121', '长沙县');

-- the big-data database: what the senders send (039 drains it) and the accounts
CREATE DATABASE IF NOT EXISTS bigdata DEFAULT CHARACTER SET utf8mb4;
USE bigdata;

-- the accounts that may send data
CREATE TABLE IF NOT EXISTS t_hunan_receive_user (
    username VARCHAR(64) PRIMARY KEY,
    pwd VARCHAR(64)
);
INSERT IGNORE INTO t_hunan_receive_user VALUES ('hunan', 'hunan123');

-- what was received, a row a message (content: the JSON); 039 drains them (del)
CREATE TABLE IF NOT EXISTS t_reg_vme (uuid VARCHAR(64) PRIMARY KEY, content LONGTEXT, accessId VARCHAR(64), insertTime DATETIME, del INT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_vehicle_pos (uuid VARCHAR(64) PRIMARY KEY, content LONGTEXT, accessId VARCHAR(64), insertTime DATETIME, del INT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_vehicle_job (uuid VARCHAR(64) PRIMARY KEY, content LONGTEXT, accessId VARCHAR(64), insertTime DATETIME, del INT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_vehicle_trace (uuid VARCHAR(64) PRIMARY KEY, content LONGTEXT, accessId VARCHAR(64), insertTime DATETIME, del INT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_job_plot (uuid VARCHAR(64) PRIMARY KEY, content LONGTEXT, accessId VARCHAR(64), insertTime DATETIME, del INT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_job_img (uuid VARCHAR(64) PRIMARY KEY, content LONGTEXT, accessId VARCHAR(64), insertTime DATETIME, del INT DEFAULT 0);
-- a device's latest registration change
CREATE TABLE IF NOT EXISTS t_reg_edit (did VARCHAR(64) PRIMARY KEY, content LONGTEXT, accessId VARCHAR(64), insertTime DATETIME);
