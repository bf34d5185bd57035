-- Schema and seed rows of the shipped database src/main/assets/homebrite.sqlite, which DB copies
-- into place on the first start (name and version 1 from AppManager.getDatabase).
-- Rebuild it after any change, from the project root:
--   rm -f src/main/assets/homebrite.sqlite && sqlite3 src/main/assets/homebrite.sqlite < src/main/assets-src/homebrite.sql
--
-- The models learn the columns from PRAGMA table_info and fill an empty value with NULL, or with
-- the column's default (0 when none) where the column is NOT NULL: TEXT columns are therefore
-- nullable, INTEGER columns NOT NULL with the models' defaults. DB turns foreign keys on; the
-- cascades below remove memberships, schedule slots and actions with their tag or schedule, and
-- the trigger devices_delete with their bulb.

CREATE TABLE config (
	_id          INTEGER PRIMARY KEY,           -- always Config.CONFIG_VERSION (1)
	network_key  TEXT                           -- the mesh network key (PIN)
);

CREATE TABLE devices (
	_id          INTEGER PRIMARY KEY,           -- mesh device id, from 0x8001 (32769), set by the app
	device_name  TEXT,
	uuid         TEXT,                          -- 36-character UUID; SUBSTR(uuid, 25, 12) is the MAC
	rgb          TEXT,                          -- hex colour, e.g. FFFFFF
	color_temp   INTEGER NOT NULL DEFAULT 2700,
	level        INTEGER NOT NULL DEFAULT 228,  -- 0xE4: on flag 0x80 | 100 %
	power        INTEGER NOT NULL DEFAULT 1,
	icon         TEXT,
	timer        INTEGER NOT NULL DEFAULT 0,
	state_known  INTEGER NOT NULL DEFAULT 0,
	hardware     INTEGER NOT NULL DEFAULT 0,
	firmware     INTEGER NOT NULL DEFAULT 0     -- (major << 8) | minor
);

CREATE TABLE groups (
	_id          INTEGER PRIMARY KEY AUTOINCREMENT, -- row 0 is the built-in "All" tag
	group_name   TEXT NOT NULL UNIQUE COLLATE NOCASE,
	rgb          TEXT,
	color_temp   INTEGER NOT NULL DEFAULT 2700,
	level        INTEGER NOT NULL DEFAULT 228,
	power        INTEGER NOT NULL DEFAULT 0,
	icon         TEXT,
	timer        INTEGER NOT NULL DEFAULT 0,
	is_scene     INTEGER NOT NULL DEFAULT 0,
	active       INTEGER NOT NULL DEFAULT 1,
	counter      INTEGER NOT NULL DEFAULT 0,
	synced       INTEGER
);
INSERT INTO groups(_id, group_name, rgb) VALUES (0, 'All', 'FFFFFF');

-- tag membership of a bulb, with the slot (0..19) the tag has in that bulb and its state there
CREATE TABLE group_states (
	group_id     INTEGER NOT NULL REFERENCES groups(_id) ON DELETE CASCADE,
	device_id    INTEGER NOT NULL REFERENCES devices(_id),
	tag_index    INTEGER NOT NULL DEFAULT 0,
	rgb          TEXT,
	color_temp   INTEGER NOT NULL DEFAULT 2700,
	level        INTEGER NOT NULL DEFAULT 228,
	power        INTEGER NOT NULL DEFAULT 0,
	synced       INTEGER,
	PRIMARY KEY (group_id, device_id)
);

CREATE TABLE locations (
	_id           INTEGER PRIMARY KEY AUTOINCREMENT,
	location_name TEXT NOT NULL UNIQUE COLLATE NOCASE
);

CREATE TABLE schedules (
	_id              INTEGER PRIMARY KEY AUTOINCREMENT,
	master_device_id INTEGER NOT NULL DEFAULT 0,
	schedule_name    TEXT,
	in_effect        INTEGER NOT NULL DEFAULT 0,
	start_date       INTEGER NOT NULL DEFAULT 0, -- seconds since 2010-01-01 local time
	end_date         INTEGER NOT NULL DEFAULT 0,
	days_of_week     INTEGER NOT NULL DEFAULT 32512, -- bits 8..14, Sunday first
	jitter           INTEGER NOT NULL DEFAULT 0,
	repeats          INTEGER NOT NULL DEFAULT 0,
	icon             TEXT,
	sort             INTEGER NOT NULL DEFAULT 0,
	synced           INTEGER
);

-- the bulbs a schedule runs on, with the slot (0..5) it has in each; parent_group_id is the tag
-- the schedule was made for, NULL for a single bulb
CREATE TABLE schedule_devices (
	schedule_id     INTEGER NOT NULL REFERENCES schedules(_id) ON DELETE CASCADE,
	device_id       INTEGER NOT NULL REFERENCES devices(_id),
	schedule_index  INTEGER NOT NULL,
	parent_group_id INTEGER REFERENCES groups(_id) ON DELETE CASCADE,
	synced          INTEGER,
	PRIMARY KEY (schedule_id, device_id),
	UNIQUE (device_id, schedule_index)
);

-- a bulb's tag memberships and schedule slots go with it, through a trigger rather than cascades:
-- with recursive triggers off, SQLite fires no delete trigger for the row a REPLACE removes, so
-- ScanController's REPLACE INTO devices, which saves a bulb associated again, keeps them
CREATE TRIGGER devices_delete AFTER DELETE ON devices BEGIN
	DELETE FROM group_states WHERE device_id = OLD._id;
	DELETE FROM schedule_devices WHERE device_id = OLD._id;
END;

-- on/off steps of a schedule, in pairs
CREATE TABLE actions (
	_id          INTEGER PRIMARY KEY AUTOINCREMENT,
	schedule_id  INTEGER NOT NULL REFERENCES schedules(_id) ON DELETE CASCADE,
	action_name  TEXT,
	start_time   INTEGER NOT NULL DEFAULT 0,     -- minutes from midnight, 0..1440
	ramp_time    INTEGER NOT NULL DEFAULT 0,     -- low 12 bits
	rgb          TEXT,
	flags        INTEGER NOT NULL DEFAULT 40960, -- 0x8000 enabled | 0x2000 power
	level        INTEGER NOT NULL DEFAULT 100
);

-- slot numbers for the free-slot views: 20 tag slots and 6 schedule slots per bulb
CREATE TABLE slot_numbers (n INTEGER PRIMARY KEY);
INSERT INTO slot_numbers(n) VALUES (0),(1),(2),(3),(4),(5),(6),(7),(8),(9),
	(10),(11),(12),(13),(14),(15),(16),(17),(18),(19);

CREATE VIEW vw_bulbs AS SELECT * FROM devices;

CREATE VIEW vw_tags AS SELECT * FROM groups;

-- the tags of each bulb: the tag's row (_id = tag id) with the bulb and the tag's slot in it
CREATE VIEW vw_bulb_tags AS
	SELECT g.*, gs.group_id, gs.device_id, gs.tag_index
	FROM groups AS g JOIN group_states AS gs ON gs.group_id = g._id;

-- each member bulb of each tag (_id = tag id) with its state in the tag and the bulb's own columns
CREATE VIEW vw_tag_states AS
	SELECT gs.group_id AS _id, gs.group_id, g.group_name, gs.device_id, gs.tag_index,
		gs.rgb, gs.color_temp, gs.level, gs.power, gs.synced,
		d.device_name, d.uuid, d.icon, d.timer, d.state_known, d.hardware, d.firmware
	FROM group_states AS gs
	JOIN groups AS g ON g._id = gs.group_id
	JOIN devices AS d ON d._id = gs.device_id;

-- a tag is a scene when its member bulbs hold differing settings
CREATE VIEW vw_tag_scenes AS
	SELECT group_id FROM group_states
	GROUP BY group_id
	HAVING COUNT(DISTINCT COALESCE(rgb, '') || '/' || color_temp || '/' || level || '/' || power) > 1;

CREATE VIEW vw_available_tag_indexes AS
	SELECT d._id AS device_id, s.n AS available_index
	FROM devices AS d, slot_numbers AS s
	WHERE s.n < 20
		AND NOT EXISTS (SELECT 1 FROM group_states AS gs WHERE gs.device_id = d._id AND gs.tag_index = s.n)
	ORDER BY d._id, s.n;

CREATE VIEW vw_available_schedule_indexes AS
	SELECT d._id AS device_id, s.n AS available_index
	FROM devices AS d, slot_numbers AS s
	WHERE s.n < 6
		AND NOT EXISTS (SELECT 1 FROM schedule_devices AS sd WHERE sd.device_id = d._id AND sd.schedule_index = s.n)
	ORDER BY d._id, s.n;

-- bulbs with all 6 schedule slots taken, and the tags holding such a bulb
CREATE VIEW vw_schedule_booked_targets AS
	SELECT d._id FROM devices AS d
	WHERE (SELECT COUNT(*) FROM schedule_devices AS sd WHERE sd.device_id = d._id) >= 6
	UNION
	SELECT gs.group_id AS _id FROM group_states AS gs
	WHERE (SELECT COUNT(*) FROM schedule_devices AS sd WHERE sd.device_id = gs.device_id) >= 6;

CREATE VIEW vw_schedule_actions AS
	SELECT a._id AS action_id, a.schedule_id, a.action_name, a.start_time, a.ramp_time,
		a.rgb, a.flags, a.level, s.schedule_name
	FROM actions AS a JOIN schedules AS s ON s._id = a.schedule_id
	ORDER BY a.schedule_id, a._id;
