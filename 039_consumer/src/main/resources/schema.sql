-- the all-time report 039 refreshes, beside 035's t_* tables in the big-data database
-- (the day, week, month and year ones are refreshed where they exist)
CREATE TABLE IF NOT EXISTS bigdata.farm_statistics LIKE farm.farm_statistics;
