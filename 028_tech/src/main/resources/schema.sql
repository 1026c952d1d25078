CREATE DATABASE IF NOT EXISTS farm DEFAULT CHARACTER SET utf8mb4;
USE farm;

-- the jobs that 028 calculates and splits, one row a job; a part of a split job names its job in parentId
CREATE TABLE IF NOT EXISTS farm_work_test (
    id VARCHAR(64) PRIMARY KEY,
    did VARCHAR(64) NOT NULL,
    jobStartTime DATETIME,
    jobEndTime DATETIME,
    jobArea DOUBLE,
    jobType INT,
    jobEquipment INT,
    jobWidth DOUBLE,
    jobTime INT,
    absoluteJobTime INT,
    jobMileage DOUBLE,
    jobMileageType INT,
    avgDepth DOUBLE,
    avgPercentOfPass DOUBLE,
    positionsSum BIGINT,
    dryingWeight DOUBLE,
    bundleWeight DOUBLE,
    bundles BIGINT,
    totalDose DOUBLE,
    fertilizationTotal DOUBLE,
    totalPlotYield DOUBLE,
    totalPoints INT,
    centerLon DOUBLE,
    centerLat DOUBLE,
    jobStartLon DOUBLE,
    jobStartLat DOUBLE,
    wkt_poly LONGBLOB,
    lk LONGBLOB,
    TIME VARCHAR(14),
    parentId VARCHAR(128),
    fixFlag INT DEFAULT 0,
    KEY did_end (did, jobEndTime),
    KEY parent (parentId)
);

-- the parts a job is split into: the part's job data (content, JSON) and, once calculated, its area and start
CREATE TABLE IF NOT EXISTS farm_work_split_info (
    id VARCHAR(64) PRIMARY KEY,
    parentRowKey VARCHAR(128) NOT NULL,
    content TEXT,
    jobArea DOUBLE,
    jobStartLat DOUBLE,
    jobStartLon DOUBLE,
    KEY parent (parentRowKey)
);
