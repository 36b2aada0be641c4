-- The database of one downloaded event (event_<oid>.db). Statements end with ";" at the end of a
-- line. Add a table (or a view serving an EventContentProvider list) by appending its CREATE
-- statement. EventContentProvider serves entity and list names with "-" read as "_": the entity
-- "launch-items" is the table launch_items, the list "activity-tracks" the table or view
-- activity_tracks.

-- The event's named settings (SettingsHelper) and sync state.
CREATE TABLE settings (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT UNIQUE,
    value TEXT
);

-- HTTP requests waiting to be sent again (HttpRetryContentProvider).
CREATE TABLE http_retry (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    method INTEGER,
    url TEXT,
    body TEXT,
    context TEXT,
    callback TEXT,
    created_at INTEGER
);

-- The event's theme (Theme): one row whose theme_json holds "theme" -> "colors" and "images".
CREATE TABLE themes (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    theme_json TEXT
);

-- Event content (the models of com.pelnenix.bearing.client.model). Schedule times are the event's
-- local time as text, "yyyy-MM-dd HH:mm:ss.SSS"; created_at/updated_at are UTC,
-- "yyyy-MM-ddTHH:mm:ssZ".

-- Sessions (Session).
CREATE TABLE activities (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    name TEXT,
    description TEXT,
    start_datetime TEXT,
    end_datetime TEXT,
    location_name TEXT,
    location_oid TEXT,
    track_oid TEXT,
    featured INTEGER DEFAULT 0,
    updated_at TEXT
);

-- People (Person); presenters links speakers to their sessions.
CREATE TABLE people (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    first_name TEXT,
    last_name TEXT,
    display_name TEXT,
    suffix TEXT,
    title TEXT,
    organization_name TEXT,
    organization_oid TEXT,
    description TEXT,
    featured INTEGER DEFAULT 0,
    updated_at TEXT
);

CREATE TABLE presenters (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    person_oid TEXT,
    activity_oid TEXT
);

-- Exhibitors and sponsors (Organization).
CREATE TABLE organizations (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    organization_name TEXT,
    description TEXT,
    location_name TEXT,
    location_oid TEXT,
    featured INTEGER DEFAULT 0,
    updated_at TEXT
);

-- Images and files of an entity (Asset); an entity's main image has asset_type 'IMAGE_MAIN'.
CREATE TABLE assets (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    asset_type TEXT,
    asset_url TEXT,
    asset_path TEXT,
    thumbnail_url TEXT,
    thumbnail_path TEXT,
    caption TEXT,
    entity_table_name TEXT,
    entity_record_oid TEXT,
    created_at TEXT,
    updated_at TEXT
);

-- Display names and base tables of the entity tables (EntityMetadata).
CREATE TABLE entity_metadata (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    table_name TEXT,
    base_table_name TEXT,
    display_name TEXT,
    plural_display_name TEXT
);

-- The event's menu and quick links (LaunchItem), in position order.
CREATE TABLE launch_items (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    display_name TEXT,
    url TEXT,
    app_url TEXT,
    dynamic_url TEXT,
    icon_name TEXT,
    themed_icon_name TEXT,
    position INTEGER
);

-- Entities restricted to groups (GroupRestriction), and the groups the user belongs to.
CREATE TABLE group_restrictions (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    group_oid TEXT,
    entity_table_name TEXT,
    entity_record_oid TEXT
);

CREATE TABLE user_groups (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    name TEXT
);

-- Tracks (Track), tags (Tag) and the tags put on entities.
CREATE TABLE tracks (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    name TEXT,
    color TEXT
);

CREATE TABLE tags (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    name TEXT
);

CREATE TABLE taggings (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    tag_oid TEXT,
    entity_table_name TEXT,
    entity_record_oid TEXT
);

-- Surveys and polls (Survey): of one session (entity) or of the sessions tagged tag_name.
CREATE TABLE surveys (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    name TEXT,
    survey_type TEXT,
    cvent_survey_id TEXT,
    url TEXT,
    entity_table_name TEXT,
    entity_record_oid TEXT,
    tag_name TEXT
);

-- Pages of the event's own text (PageDetailFragment).
CREATE TABLE pages (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    name TEXT,
    body TEXT,
    updated_at TEXT
);

-- Places (Location) and the map each is on.
CREATE TABLE locations (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    name TEXT,
    map_oid TEXT
);

-- The user's appointments and personal items (ScheduleItem), and the invitations to them
-- (ScheduleItemInvitee; the organizer's own row has is_organizer = 1).
CREATE TABLE schedule_items (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    name TEXT,
    location TEXT,
    note TEXT,
    start_datetime TEXT,
    end_datetime TEXT,
    appointment_type TEXT,
    available_actions TEXT,
    entity_table_name TEXT,
    entity_record_oid TEXT,
    is_user_updated INTEGER DEFAULT 0,
    status TEXT,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT
);

CREATE TABLE schedule_item_invitees (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    schedule_item_oid TEXT,
    ident TEXT,
    state TEXT,
    is_organizer INTEGER DEFAULT 0,
    status TEXT,
    created_at TEXT,
    updated_at TEXT
);

-- Reminders set on schedule entries (Reminder).
CREATE TABLE reminders (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    entity_table_name TEXT,
    entity_record_oid TEXT,
    start_datetime TEXT,
    fire_date TEXT
);

-- The event's attendees (Attendee).
CREATE TABLE attendees (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    ident TEXT,
    first_name TEXT,
    last_name TEXT,
    suffix TEXT,
    title TEXT,
    company TEXT,
    email TEXT,
    messaging_id TEXT,
    visible_on_attendee_list TEXT,
    updated_at TEXT
);

-- The user's contacts (Contact); status is the exchange's state ('accepted', ...).
CREATE TABLE contacts (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    first_name TEXT,
    last_name TEXT,
    suffix TEXT,
    display_email TEXT,
    phone TEXT,
    company TEXT,
    title TEXT,
    url TEXT,
    address TEXT,
    note TEXT,
    status TEXT,
    created_at TEXT,
    updated_at TEXT
);

-- The user's notes and shares (CompassItem).
CREATE TABLE compass_items (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    share_type TEXT,
    message TEXT,
    entity_table_name TEXT,
    entity_record_oid TEXT,
    status TEXT,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT
);

-- The event's notifications (Notification), state 'unread' or 'read'.
CREATE TABLE notifications (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    message TEXT,
    state TEXT,
    created_at TEXT
);

-- The activity feed (FeedItem): the shared object and the user's flag on it, as JSON.
CREATE TABLE feed_items (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    object TEXT,
    flag TEXT,
    created_at TEXT,
    updated_at TEXT
);

-- The schedule lists the guide's cards read (ScheduleCriteriaHelper, ScheduleViewModel): every
-- session (list "activity-tracks"), and the user's schedule items with their sessions and the
-- invitations to them (list "my-schedule"; my_invitation_* are an invitee's row, to be filtered
-- to the user's ident).
CREATE VIEW activity_tracks AS
    SELECT a.*, a.oid AS activity_oid, NULL AS schedule_item_oid,
        NULL AS my_invitation_state, NULL AS my_invitation_ident
    FROM activities a;

CREATE VIEW my_schedule AS
    SELECT si.oid, COALESCE(a.name, si.name) AS name, COALESCE(a.description, si.note) AS description,
        si.start_datetime, si.end_datetime, COALESCE(a.location_name, si.location) AS location_name,
        a.location_oid, a.track_oid, a.featured,
        CASE WHEN si.entity_table_name = 'activities' THEN si.entity_record_oid END AS activity_oid,
        CASE WHEN IFNULL(si.entity_table_name, '') != 'activities' THEN si.oid END AS schedule_item_oid,
        i.state AS my_invitation_state, i.ident AS my_invitation_ident
    FROM schedule_items si
    LEFT JOIN activities a ON si.entity_table_name = 'activities' AND a.oid = si.entity_record_oid
    LEFT JOIN schedule_item_invitees i ON i.schedule_item_oid = si.oid
    WHERE IFNULL(si.status, '') != 'deleted';

-- Bookmarked entities.
CREATE TABLE bookmarks (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    entity_table_name TEXT,
    entity_record_oid TEXT,
    status TEXT,
    created_at TEXT,
    updated_at TEXT
);

-- Rows deleted on this device (DeletedItem), e.g. a removed bookmark: its oid and table.
CREATE TABLE deleted_items (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    table_name TEXT,
    created_at TEXT
);

-- The text the guide's full-text search looks in (FullTextSearchLoaderHandler): each entity's
-- name, with its table and oid.
CREATE VIEW search_text AS
    SELECT _id, 'activities' AS entity_table_name, oid AS entity_record_oid, name AS text FROM activities
    UNION ALL SELECT _id, 'people', oid, TRIM(IFNULL(first_name, '') || ' ' || IFNULL(last_name, '')) FROM people
    UNION ALL SELECT _id, 'organizations', oid, organization_name FROM organizations
    UNION ALL SELECT _id, 'locations', oid, name FROM locations;

-- The schedule's sessions (list "schedule-sessions"), with the columns its filters test: a
-- session has one row per speaker and tag it has (the schedule shows each session once).
CREATE VIEW schedule_sessions AS
    SELECT a.*, a.oid AS activity_oid, NULL AS schedule_item_oid,
        NULL AS my_invitation_state, NULL AS my_invitation_ident,
        p.person_oid AS speaker_oid, tg.tag_oid AS tag_oid, b.oid AS bookmark_oid
    FROM activities a
    LEFT JOIN presenters p ON p.activity_oid = a.oid
    LEFT JOIN taggings tg ON tg.entity_table_name = 'activities' AND tg.entity_record_oid = a.oid
    LEFT JOIN bookmarks b ON b.entity_table_name = 'activities' AND b.entity_record_oid = a.oid
        AND IFNULL(b.status, '') != 'deleted';

-- The days (in the event's zone) that have sessions or schedule items, as the schedule's date
-- spinner keys them ("YYYY MM dd e", e: 1 = Monday .. 7 = Sunday) (list "schedule-dates").
CREATE VIEW schedule_dates AS
    SELECT MIN(_id) AS _id, strftime('%Y %m %d ', start_datetime) ||
        (CASE strftime('%w', start_datetime) WHEN '0' THEN '7' ELSE strftime('%w', start_datetime) END) AS display_text
    FROM (SELECT _id, start_datetime FROM activities UNION ALL SELECT _id, start_datetime FROM schedule_items)
    WHERE start_datetime IS NOT NULL GROUP BY 2 ORDER BY 2;

-- The event's multi-level lists (ListTemplate), opened by name: levels is a JSON array of
-- {"query": SQL with "?", "args": [bind variable names]}, list_params a JSON object of options.
CREATE TABLE multi_level_lists (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    name TEXT,
    title TEXT,
    entity_table_name TEXT,
    list_params TEXT,
    levels TEXT,
    updated_at TEXT
);

-- Files attached to the event for the user (AttachmentsContentProvider), such as travel data
-- (content_type 'traveldata; v1'); status 'deleted' once removed.
CREATE TABLE attachments (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT UNIQUE,
    name TEXT,
    content_type TEXT,
    url TEXT,
    status TEXT,
    created_at TEXT,
    updated_at TEXT
);
