CREATE DATABASE IF NOT EXISTS farm DEFAULT CHARACTER SET utf8mb4;
USE farm;

-- the zcby devices' jobs, one row for each device, block and job seen in a batch
CREATE TABLE IF NOT EXISTS zcby_farm_work (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    did VARCHAR(64),
    blockName VARCHAR(128),
    jobName VARCHAR(128),
    jobWidth VARCHAR(32),
    jobEquipment VARCHAR(32),
    jobType VARCHAR(32),
    gpsTime VARCHAR(14)
);
