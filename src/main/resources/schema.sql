CREATE TABLE IF NOT EXISTS zw_m_device_info (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    device_number VARCHAR(64) NOT NULL,
    device_type INT NOT NULL,
    flag INT NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS zw_m_sim_card_info (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    simcard_number VARCHAR(20) NOT NULL,
    flag INT NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS zw_m_vehicle_info (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    brand VARCHAR(64) NOT NULL,
    plate_color INT NOT NULL,
    flag INT NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS zw_m_config (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    device_id VARCHAR(64) NOT NULL,
    sim_card_id VARCHAR(64) NOT NULL,
    vehicle_id VARCHAR(64) NOT NULL,
    flag INT NOT NULL DEFAULT 1
);
