-- the gateways' packets as hex, a sub-table a gateway (d_h_<id>); microsecond times
CREATE DATABASE IF NOT EXISTS frequent PRECISION 'us';
CREATE STABLE IF NOT EXISTS frequent.d_h (`TIME` TIMESTAMP, hex BINARY(2000)) TAGS (did BINARY(64));
