-- a vehicle's protocol lines and CAN values, a sub-table a vehicle (its business id), tagged with its group, device and vin
CREATE DATABASE IF NOT EXISTS vehicle_internal PRECISION 'ms';
CREATE STABLE IF NOT EXISTS vehicle_internal.t (`3014` TIMESTAMP, protocol BINARY(4000), `TIME` TIMESTAMP)
    TAGS (group_path BINARY(255), group_id BINARY(64), did BINARY(64), vin BINARY(64), vehicle_type_id BINARY(64));
CREATE DATABASE IF NOT EXISTS vehicle_can PRECISION 'ms';
CREATE STABLE IF NOT EXISTS vehicle_can.t (`3014` TIMESTAMP, `TIME` TIMESTAMP, params3 TINYINT, `2601` TINYINT, `2602` DOUBLE,
    `2603` DOUBLE, `2205` DOUBLE, `4101` DOUBLE, `4108` DOUBLE, `4174` DOUBLE, `4175` DOUBLE, `4319` INT, `4181` DOUBLE, `4023` DOUBLE,
    `4592` DOUBLE, `4617` DOUBLE, `4118` DOUBLE, `4163` DOUBLE, `4177` DOUBLE, `4247` DOUBLE, `3020` TINYINT)
    TAGS (group_path BINARY(255), group_id BINARY(64), did BINARY(64), vin BINARY(64), vehicle_type_id BINARY(64));
