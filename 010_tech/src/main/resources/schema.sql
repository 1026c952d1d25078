CREATE DATABASE IF NOT EXISTS farm DEFAULT CHARACTER SET utf8mb4;
USE farm;

-- the farm machines' jobs, one row a job
CREATE TABLE IF NOT EXISTS farm_work (
    id VARCHAR(64) PRIMARY KEY,
    did VARCHAR(64) NOT NULL,
    jobStartTime DATETIME,
    jobEndTime DATETIME,
    jobArea DOUBLE,
    avgDepth DOUBLE,
    jobMileage DOUBLE,
    jobMileageType VARCHAR(8),
    jobWidth DOUBLE,
    jobType VARCHAR(16),
    jobEquipment VARCHAR(16),
    jobTime INT,
    absoluteJobTime INT,
    totalPoints INT,
    wkt_poly LONGBLOB,
    lk LONGBLOB,
    insertTime VARCHAR(14),
    TIME VARCHAR(14),
    impeachFlag VARCHAR(8),
    impeachReason VARCHAR(255),
    province VARCHAR(16),
    city VARCHAR(16),
    district VARCHAR(16),
    sematicDescription VARCHAR(255),
    overlapArea DOUBLE,
    histOverlapArea DOUBLE,
    KEY did_end (did, jobEndTime)
);
