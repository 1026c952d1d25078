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
    avgPercentOfPass DOUBLE,
    positionsSum BIGINT,
    dryingWeight DOUBLE,
    bundleWeight DOUBLE,
    bundles BIGINT,
    totalDose DOUBLE,
    fertilizationTotal DOUBLE,
    totalPlotYield DOUBLE,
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
    insertTime VARCHAR(19),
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

CREATE DATABASE IF NOT EXISTS jzny DEFAULT CHARACTER SET utf8mb4;

-- the all-time farm statistics that the jzny platform receives, a row a machine
CREATE TABLE IF NOT EXISTS jzny.farm_statistics (did varchar(32) binary PRIMARY KEY, firstMileage double, lastMileage double, mileage double, firstJobTime bigint, lastJobTime bigint, jobTime bigint, lastTotalFuelConsumption double, firstTotalFuelConsumption double, totalFuelConsumption double, jobArea double, totalDepth double, totalPercentOfPass double, totalPositionsSum bigint, totalDryingWeight double, totalBundleWeight double, totalBundles bigint, totalDose double, totalFertilization double, totalPlotYield double, totalJobMileage double, totalDidJobMileage double, totalRealTime int, totalHistory int, totalRepeat int, totalData int, totalNormal int, totalA int, totalB int, totalC int, totalD int, totalE int, totalF int, totalG int, lastGpsTime varchar(20), runState varchar(10)) CHARACTER SET = utf8;

-- for a farm_work made before these columns were
ALTER TABLE farm.farm_work ADD COLUMN IF NOT EXISTS avgPercentOfPass DOUBLE, ADD COLUMN IF NOT EXISTS positionsSum BIGINT,
    ADD COLUMN IF NOT EXISTS dryingWeight DOUBLE, ADD COLUMN IF NOT EXISTS bundleWeight DOUBLE,
    ADD COLUMN IF NOT EXISTS bundles BIGINT, ADD COLUMN IF NOT EXISTS totalDose DOUBLE,
    ADD COLUMN IF NOT EXISTS fertilizationTotal DOUBLE, ADD COLUMN IF NOT EXISTS totalPlotYield DOUBLE,
    -- the area a split job keeps (035 reads it)
    ADD COLUMN IF NOT EXISTS effectiveJobArea DOUBLE,
    -- the plot's centre and first point (039 writes them)
    ADD COLUMN IF NOT EXISTS centerLon DOUBLE, ADD COLUMN IF NOT EXISTS centerLat DOUBLE,
    ADD COLUMN IF NOT EXISTS jobStartLon DOUBLE, ADD COLUMN IF NOT EXISTS jobStartLat DOUBLE,
    -- 039's update stamps it NOW() (yyyy-MM-dd HH:mm:ss), the inserts yyyyMMddHHmmss
    MODIFY COLUMN insertTime VARCHAR(19);

-- the all-time farm statistics (006 and 023 make them, 040 reads them), a row a machine
CREATE TABLE IF NOT EXISTS farm.farm_statistics (did varchar(32) binary PRIMARY KEY, firstMileage double, lastMileage double, mileage double, firstJobTime bigint, lastJobTime bigint, jobTime bigint, lastTotalFuelConsumption double, firstTotalFuelConsumption double, totalFuelConsumption double, jobArea double, totalDepth double, totalPercentOfPass double, totalPositionsSum bigint, totalDryingWeight double, totalBundleWeight double, totalBundles bigint, totalDose double, totalFertilization double, totalPlotYield double, totalJobMileage double, totalDidJobMileage double, totalRealTime int, totalHistory int, totalRepeat int, totalData int, totalNormal int, totalA int, totalB int, totalC int, totalD int, totalE int, totalF int, totalG int, lastGpsTime varchar(20), runState varchar(10)) CHARACTER SET = utf8;

-- the business side's devices and the groups they are in (040 reads them)
CREATE TABLE IF NOT EXISTS farm.farm_business_info (
    did VARCHAR(64) PRIMARY KEY,
    group_path VARCHAR(1024)
);
