-- the frames to forward, with the business VIN written in, a sub-table a vehicle (its business id)
CREATE DATABASE IF NOT EXISTS forward_proto PRECISION 'ms';
CREATE STABLE IF NOT EXISTS forward_proto.t (`TIME` TIMESTAMP, hex BINARY(2000)) TAGS (did BINARY(64), vin BINARY(64));
