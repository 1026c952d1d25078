CREATE DATABASE IF NOT EXISTS farm DEFAULT CHARACTER SET utf8mb4;
USE farm;

-- photos the app asked devices to take (one row a photo command); the devices' reports fill in the
-- file, the status (3 taken, 4 failed) and the report
CREATE TABLE IF NOT EXISTS phone_graph (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    did VARCHAR(64) NOT NULL,
    command_no VARCHAR(64) NOT NULL,
    image_name VARCHAR(255),
    status INT,
    content TEXT
);
