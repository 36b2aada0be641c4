-- The app database (app.db). Statements end with ";" at the end of a line. Add a table by
-- appending its CREATE statement (and raise DataMigrationManager.SCHEMA_VERSION if a stored
-- database must pick it up).

-- The events known to the app; is_downloaded = 1 once the event's database has been downloaded.
CREATE TABLE events (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    name TEXT,
    short_name TEXT,
    features TEXT,
    appointment_mode TEXT,
    event_thumb_url TEXT,
    time_zone TEXT,
    start_date TEXT,
    end_date TEXT,
    start_datetime TEXT,
    end_datetime TEXT,
    is_preview INTEGER DEFAULT 0,
    is_login_required INTEGER DEFAULT 0,
    is_downloaded INTEGER DEFAULT 0,
    updated_by TEXT,
    created_at TEXT,
    updated_at TEXT
);

-- The full event JSON of each opened event.
CREATE TABLE opened_events (
    oid TEXT PRIMARY KEY,
    short_name TEXT,
    json TEXT
);

-- Named app-wide settings, feature flags among them ("true" when on).
CREATE TABLE app_settings (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT UNIQUE,
    value TEXT
);

-- The user's account (one row); access_token_info is the app-level token JSON.
CREATE TABLE users (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    ident TEXT,
    first_name TEXT,
    last_name TEXT,
    registration_email TEXT,
    invitation_ext_ref TEXT,
    invitation_source TEXT,
    custom_fields TEXT,
    metric_id TEXT,
    can_preview_events INTEGER DEFAULT 0,
    access_token_info TEXT
);

-- The user's profile in each event signed in to, with that event's token JSON.
CREATE TABLE user_event_profiles (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    event_oid TEXT UNIQUE,
    oid TEXT,
    ident TEXT,
    first_name TEXT,
    last_name TEXT,
    registration_email TEXT,
    invitation_ext_ref TEXT,
    invitation_source TEXT,
    custom_fields TEXT,
    visible_on_attendee_list INTEGER DEFAULT 0,
    blocked_from_event INTEGER DEFAULT 0,
    access_token_info TEXT
);

CREATE TABLE survey_respondent_access_tokens (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    event_oid TEXT,
    respondent_id TEXT,
    access_token TEXT
);
