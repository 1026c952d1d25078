CREATE DATABASE IF NOT EXISTS ne DEFAULT CHARACTER SET utf8mb4;
USE ne;

-- the vehicles' all-time figures, a row a vehicle, rebuilt by the Stat job
CREATE TABLE IF NOT EXISTS statistics (
    did VARCHAR(40) BINARY PRIMARY KEY,
    alarm BIGINT, averageCharge DOUBLE, averageChargeTime DOUBLE, averageElectricQuantity DOUBLE,
    averageEnergy DOUBLE, averageHistory DOUBLE, averageLinkStatus DOUBLE, averageMileage DOUBLE,
    averageRealtime DOUBLE, averageSpeed DOUBLE, averageTermin DOUBLE, averageTermout DOUBLE,
    charge BIGINT, chargeTime BIGINT, electricQuantity DOUBLE, energy DOUBLE, lastGpsTime VARCHAR(20),
    mileage DOUBLE, numSpeed BIGINT, runDays BIGINT, runTime BIGINT, stopDays BIGINT, sumSpeed DOUBLE,
    totalHistory BIGINT, totalLinkStatus BIGINT, totalMileage DOUBLE, totalRealtime BIGINT,
    totalTermin BIGINT, totalTermout BIGINT
);

-- the vehicles watched for going offline (offlineDaysThreshold > 0) and the offline periods found
CREATE TABLE IF NOT EXISTS offline_statistics (
    id VARCHAR(40) PRIMARY KEY,
    did VARCHAR(40) NOT NULL,
    lastGpsTime VARCHAR(20),
    offlineDaysThreshold INT,
    offlineDays BIGINT,
    lastDate DATETIME,
    firstStatDate DATETIME,
    endStatDate DATETIME
);
