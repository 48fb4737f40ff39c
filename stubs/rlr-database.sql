-- Stand-in for the RLR Oracle database, written for PostgreSQL: the tables and the stored
-- procedure that the loader uses, with only the columns that it and the procedure read.

CREATE TABLE load_summary (
	id_load BIGINT PRIMARY KEY,
	status INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE load_parcel_boundaries (id_load BIGINT REFERENCES load_summary, parcel_id VARCHAR(20));
CREATE TABLE load_land_cover (id_load BIGINT REFERENCES load_summary, parcel_id VARCHAR(20));
CREATE TABLE load_land_types (id_load BIGINT REFERENCES load_summary, parcel_id VARCHAR(20));

CREATE SCHEMA load_rlr_pck;

-- Sets the load's status from its staged rows: 2 (errors) when a row has no parcel_id, else
-- 3 (warnings) when a staging table has no row for the load, else 1 (loaded).
CREATE PROCEDURE load_rlr_pck.start_load(p_id BIGINT) LANGUAGE SQL AS $$
	UPDATE load_summary SET status = CASE
		WHEN EXISTS (SELECT 1 FROM load_parcel_boundaries WHERE id_load = p_id AND parcel_id IS NULL)
			OR EXISTS (SELECT 1 FROM load_land_cover WHERE id_load = p_id AND parcel_id IS NULL)
			OR EXISTS (SELECT 1 FROM load_land_types WHERE id_load = p_id AND parcel_id IS NULL) THEN 2
		WHEN NOT EXISTS (SELECT 1 FROM load_parcel_boundaries WHERE id_load = p_id)
			OR NOT EXISTS (SELECT 1 FROM load_land_cover WHERE id_load = p_id)
			OR NOT EXISTS (SELECT 1 FROM load_land_types WHERE id_load = p_id) THEN 3
		ELSE 1 END
	WHERE id_load = p_id;
$$;
