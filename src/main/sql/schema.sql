-- Readable source of src/main/assets/database/cymetec.db, the database SplashScreenActivity copies
-- to /data/data/com.cymetec.android/cymetec.db at first start. Rebuild the .db with build-db.sh.
-- Tables and columns are the ones the classes in com.cymetec.android.database read and write.
-- Ids are text (the models hold them as String; recurrence ids are letters such as 'L'); each
-- table's primary key is the column SyncDb.getId upserts by. Counters and flags read with getInt
-- are INTEGER, amounts read with getDouble are REAL, dates are 'yyyy-MM-dd HH:mm:ss' text.

PRAGMA page_size = 1024;
PRAGMA user_version = 3;

CREATE TABLE android_metadata (locale TEXT);

-- lookup tables, filled from /sync.json
CREATE TABLE vehicle_type (
	vt_id TEXT PRIMARY KEY,
	vt_name TEXT,
	vt_status TEXT,
	vt_last_update TEXT
);

CREATE TABLE vehicle_make (
	vm_id TEXT PRIMARY KEY,
	vt_id TEXT,
	vm_name TEXT,
	vm_status TEXT,
	vm_last_update TEXT
);

CREATE TABLE vehicle_model (
	vd_id TEXT PRIMARY KEY,
	vm_id TEXT,
	vd_parent TEXT,
	vd_name TEXT,
	vd_status TEXT,
	vd_last_update TEXT
);

CREATE TABLE trany_type (
	tt_id TEXT PRIMARY KEY,
	tt_name TEXT,
	tt_status TEXT,
	tt_last_update TEXT
);

CREATE TABLE fuel_type (
	ft_id TEXT PRIMARY KEY,
	ft_name TEXT,
	ft_status TEXT,
	ft_last_update TEXT
);

CREATE TABLE fuel (
	fl_id TEXT PRIMARY KEY,
	ft_id TEXT,
	fl_octane INTEGER,
	fl_name TEXT,
	fl_status TEXT,
	fl_last_update TEXT
);

CREATE TABLE location_type (
	lt_id TEXT PRIMARY KEY,
	lt_name TEXT,
	lt_status TEXT,
	lt_last_update TEXT
);

CREATE TABLE service_performer (
	se_id TEXT PRIMARY KEY,
	se_name TEXT,
	se_status TEXT,
	se_last_update TEXT
);

CREATE TABLE service_action (
	sa_id TEXT PRIMARY KEY,
	sa_name TEXT,
	sa_status TEXT,
	sa_last_update TEXT
);

CREATE TABLE recurrence_type (
	rc_id TEXT PRIMARY KEY,
	rc_name TEXT,
	rc_status TEXT,
	rc_last_update TEXT
);

-- the user's own lists, filled from login and /sync.json, wiped at logout
CREATE TABLE location (
	lc_id TEXT PRIMARY KEY,
	lt_id TEXT,
	user_id TEXT,
	lc_name TEXT,
	lc_status TEXT,
	lc_last_update TEXT
);

CREATE TABLE service_type (
	st_id TEXT PRIMARY KEY,
	user_id TEXT,
	st_name TEXT,
	st_status TEXT,
	st_last_update TEXT
);

CREATE TABLE expense_type (
	et_id TEXT PRIMARY KEY,
	user_id TEXT,
	rc_id TEXT,
	et_name TEXT,
	et_status TEXT,
	et_last_update TEXT
);

CREATE TABLE spare_part (
	sp_id TEXT PRIMARY KEY,
	user_id TEXT,
	sp_name TEXT,
	sp_status TEXT,
	sp_last_update TEXT
);

-- vehicles and their logs
CREATE TABLE vehicle (
	uv_id TEXT PRIMARY KEY,
	vd_id TEXT,
	tt_id TEXT,
	ft_id TEXT,
	fl_id TEXT,
	user_id TEXT,
	uv_name TEXT,
	uv_year TEXT,
	uv_color TEXT,
	uv_used INTEGER,
	uv_price_bought REAL,
	uv_date_bought TEXT,
	uv_odometer_bought INTEGER,
	uv_financing INTEGER,
	uv_initial_payment REAL,
	uv_odometer INTEGER,
	uv_vin TEXT,
	uv_engine_number TEXT,
	uv_owner_name TEXT,
	uv_license_plate TEXT,
	uv_license_expired TEXT,
	uv_license_reminder INTEGER,
	uv_license_reminder_day INTEGER,
	uv_privacy INTEGER,
	uv_privacy_info INTEGER,
	uv_privacy_service INTEGER,
	uv_privacy_fuel INTEGER,
	uv_privacy_expense INTEGER,
	uv_privacy_odometer INTEGER,
	uv_profile_photo TEXT,
	uv_status TEXT,
	uv_last_update TEXT,
	uv_photos TEXT
);

CREATE TABLE service_log (
	sv_id TEXT PRIMARY KEY,
	se_id TEXT,
	st_id TEXT,
	lc_id TEXT,
	sc_id TEXT,
	uv_id TEXT,
	sv_odometer INTEGER,
	sv_total REAL,
	sv_date TEXT,
	sv_invoice TEXT,
	sv_notes TEXT,
	sv_status TEXT,
	sv_last_update TEXT
);

CREATE TABLE service_item (
	si_id TEXT PRIMARY KEY,
	sv_id TEXT,
	sa_id TEXT,
	sp_id TEXT,
	si_name TEXT,
	si_total REAL,
	si_status TEXT,
	si_last_update TEXT
);

CREATE TABLE schedule (
	sc_id TEXT PRIMARY KEY,
	et_id TEXT,
	st_id TEXT,
	uv_id TEXT,
	sc_date TEXT,
	sc_km INTEGER,
	sc_repeat_km INTEGER,
	sc_repeat_time INTEGER,
	sc_notes TEXT,
	sc_reminder_km INTEGER,
	sc_reminder_date TEXT,
	sc_done INTEGER,
	sc_status TEXT,
	sc_last_update TEXT
);

-- ft_id holds the fuel (fuel.fl_id) of the log, as SyncDb writes it
CREATE TABLE fuel_log (
	fl_id TEXT PRIMARY KEY,
	uv_id TEXT,
	ft_id TEXT,
	lc_id TEXT,
	fl_odometer INTEGER,
	fl_full INTEGER,
	fl_litre REAL,
	fl_price REAL,
	fl_total REAL,
	fl_price_perkm REAL,
	fl_km_perlitre REAL,
	fl_price_perday REAL,
	fl_litre_perday REAL,
	fl_trip INTEGER,
	fl_date TEXT,
	fl_notes TEXT,
	fl_status TEXT,
	fl_last_update TEXT
);

CREATE TABLE expense_log (
	el_id TEXT PRIMARY KEY,
	uv_id TEXT,
	et_id TEXT,
	lc_id TEXT,
	el_odometer INTEGER,
	el_total REAL,
	el_date TEXT,
	el_notes TEXT,
	el_status TEXT,
	el_last_update TEXT
);

CREATE TABLE odometer_log (
	ol_id TEXT PRIMARY KEY,
	uv_id TEXT,
	ol_init INTEGER,
	ol_odometer INTEGER,
	ol_notes TEXT,
	ol_date TEXT,
	ol_status TEXT,
	ol_last_update TEXT
);

-- reminders set on the device; AlarmManagerDb and ScheduleNotifKmDb insert without a key check
CREATE TABLE schedule_alarm (
	sc_id TEXT,
	am_id TEXT,
	user_id TEXT,
	am_time TEXT,
	am_type TEXT,
	am_name TEXT,
	am_date TEXT,
	am_km TEXT,
	am_reminder TEXT
);

CREATE TABLE schedule_notif_km (
	sc_id TEXT,
	user_id TEXT,
	sn_km INTEGER
);

INSERT INTO android_metadata (locale) VALUES ('en_US');

-- master data
INSERT INTO vehicle_type (vt_id, vt_name, vt_status, vt_last_update) VALUES ('1', 'Mobil', '1', '2016-01-01 00:00:00');
INSERT INTO vehicle_type (vt_id, vt_name, vt_status, vt_last_update) VALUES ('2', 'Motor', '1', '2016-01-01 00:00:00');
INSERT INTO vehicle_make (vm_id, vt_id, vm_name, vm_status, vm_last_update) VALUES ('1', '1', 'Toyota', '1', '2016-01-01 00:00:00');
INSERT INTO vehicle_make (vm_id, vt_id, vm_name, vm_status, vm_last_update) VALUES ('2', '1', 'Honda', '1', '2016-01-01 00:00:00');
INSERT INTO vehicle_make (vm_id, vt_id, vm_name, vm_status, vm_last_update) VALUES ('3', '1', 'Daihatsu', '1', '2016-01-01 00:00:00');
INSERT INTO vehicle_make (vm_id, vt_id, vm_name, vm_status, vm_last_update) VALUES ('4', '2', 'Honda', '1', '2016-01-01 00:00:00');
INSERT INTO vehicle_make (vm_id, vt_id, vm_name, vm_status, vm_last_update) VALUES ('5', '2', 'Yamaha', '1', '2016-01-01 00:00:00');
INSERT INTO vehicle_model (vd_id, vm_id, vd_parent, vd_name, vd_status, vd_last_update) VALUES ('1', '1', '', 'Avanza', '1', '2016-01-01 00:00:00');
INSERT INTO vehicle_model (vd_id, vm_id, vd_parent, vd_name, vd_status, vd_last_update) VALUES ('2', '1', '', 'Innova', '1', '2016-01-01 00:00:00');
INSERT INTO vehicle_model (vd_id, vm_id, vd_parent, vd_name, vd_status, vd_last_update) VALUES ('3', '2', '', 'Jazz', '1', '2016-01-01 00:00:00');
INSERT INTO vehicle_model (vd_id, vm_id, vd_parent, vd_name, vd_status, vd_last_update) VALUES ('4', '2', '', 'Brio', '1', '2016-01-01 00:00:00');
INSERT INTO vehicle_model (vd_id, vm_id, vd_parent, vd_name, vd_status, vd_last_update) VALUES ('5', '3', '', 'Xenia', '1', '2016-01-01 00:00:00');
INSERT INTO vehicle_model (vd_id, vm_id, vd_parent, vd_name, vd_status, vd_last_update) VALUES ('6', '4', '', 'Beat', '1', '2016-01-01 00:00:00');
INSERT INTO vehicle_model (vd_id, vm_id, vd_parent, vd_name, vd_status, vd_last_update) VALUES ('7', '4', '', 'Vario', '1', '2016-01-01 00:00:00');
INSERT INTO vehicle_model (vd_id, vm_id, vd_parent, vd_name, vd_status, vd_last_update) VALUES ('8', '5', '', 'Mio', '1', '2016-01-01 00:00:00');
INSERT INTO vehicle_model (vd_id, vm_id, vd_parent, vd_name, vd_status, vd_last_update) VALUES ('9', '5', '', 'NMAX', '1', '2016-01-01 00:00:00');
INSERT INTO trany_type (tt_id, tt_name, tt_status, tt_last_update) VALUES ('1', 'Manual', '1', '2016-01-01 00:00:00');
INSERT INTO trany_type (tt_id, tt_name, tt_status, tt_last_update) VALUES ('2', 'Otomatis', '1', '2016-01-01 00:00:00');
INSERT INTO fuel_type (ft_id, ft_name, ft_status, ft_last_update) VALUES ('1', 'Bensin', '1', '2016-01-01 00:00:00');
INSERT INTO fuel_type (ft_id, ft_name, ft_status, ft_last_update) VALUES ('2', 'Solar', '1', '2016-01-01 00:00:00');
INSERT INTO fuel (fl_id, ft_id, fl_octane, fl_name, fl_status, fl_last_update) VALUES ('1', '1', 88, 'Premium', '1', '2016-01-01 00:00:00');
INSERT INTO fuel (fl_id, ft_id, fl_octane, fl_name, fl_status, fl_last_update) VALUES ('2', '1', 90, 'Pertalite', '1', '2016-01-01 00:00:00');
INSERT INTO fuel (fl_id, ft_id, fl_octane, fl_name, fl_status, fl_last_update) VALUES ('3', '1', 92, 'Pertamax', '1', '2016-01-01 00:00:00');
INSERT INTO fuel (fl_id, ft_id, fl_octane, fl_name, fl_status, fl_last_update) VALUES ('4', '2', 48, 'Solar', '1', '2016-01-01 00:00:00');
INSERT INTO fuel (fl_id, ft_id, fl_octane, fl_name, fl_status, fl_last_update) VALUES ('5', '2', 51, 'Dexlite', '1', '2016-01-01 00:00:00');
INSERT INTO location_type (lt_id, lt_name, lt_status, lt_last_update) VALUES ('1', 'SPBU', '1', '2016-01-01 00:00:00');
INSERT INTO location_type (lt_id, lt_name, lt_status, lt_last_update) VALUES ('2', 'Bengkel', '1', '2016-01-01 00:00:00');
INSERT INTO location_type (lt_id, lt_name, lt_status, lt_last_update) VALUES ('4', 'Tempat pengeluaran', '1', '2016-01-01 00:00:00');
INSERT INTO service_performer (se_id, se_name, se_status, se_last_update) VALUES ('1', 'Bengkel', '1', '2016-01-01 00:00:00');
INSERT INTO service_performer (se_id, se_name, se_status, se_last_update) VALUES ('2', 'Sendiri', '1', '2016-01-01 00:00:00');
INSERT INTO service_action (sa_id, sa_name, sa_status, sa_last_update) VALUES ('1', 'Ganti', '1', '2016-01-01 00:00:00');
INSERT INTO service_action (sa_id, sa_name, sa_status, sa_last_update) VALUES ('2', 'Periksa', '1', '2016-01-01 00:00:00');
INSERT INTO service_action (sa_id, sa_name, sa_status, sa_last_update) VALUES ('3', 'Bersihkan', '1', '2016-01-01 00:00:00');
INSERT INTO service_action (sa_id, sa_name, sa_status, sa_last_update) VALUES ('4', 'Setel', '1', '2016-01-01 00:00:00');
INSERT INTO service_action (sa_id, sa_name, sa_status, sa_last_update) VALUES ('5', 'Perbaiki', '1', '2016-01-01 00:00:00');
INSERT INTO recurrence_type (rc_id, rc_name, rc_status, rc_last_update) VALUES ('L', 'Lainnya', '1', '2016-01-01 00:00:00');
