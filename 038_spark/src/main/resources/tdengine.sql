-- the commands (type 0) and answers (type 1) of a gateway, and of the vehicle it is on
CREATE DATABASE IF NOT EXISTS gateway_command PRECISION 'ms';
CREATE STABLE IF NOT EXISTS gateway_command.t (`TIME` TIMESTAMP, type TINYINT, content BINARY(2000)) TAGS (did BINARY(64));
CREATE DATABASE IF NOT EXISTS vehicle_command PRECISION 'ms';
CREATE STABLE IF NOT EXISTS vehicle_command.t (`TIME` TIMESTAMP, type TINYINT, content BINARY(2000), did BINARY(32)) TAGS (vin BINARY(64));
