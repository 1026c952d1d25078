-- the gateways' error messages as hex, a sub-table a device
CREATE DATABASE IF NOT EXISTS gateway_err PRECISION 'ms';
CREATE STABLE IF NOT EXISTS gateway_err.t (`TIME` TIMESTAMP, hex BINARY(2000)) TAGS (did BINARY(64));
