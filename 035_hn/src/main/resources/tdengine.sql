-- the devices' tracks by GPS time (036 writes them), read to count a device's points
CREATE DATABASE IF NOT EXISTS frequent PRECISION 'us';
CREATE STABLE IF NOT EXISTS frequent.d_p (`3014` TIMESTAMP, protocol BINARY(4000)) TAGS (did BINARY(64));
