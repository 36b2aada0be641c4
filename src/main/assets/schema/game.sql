-- The game database (game.db) served by GameContentProvider. Statements end with ";" at the end
-- of a line.
CREATE TABLE achievements (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    category_oid TEXT,
    name TEXT,
    description TEXT,
    points INTEGER,
    image_url TEXT
);

CREATE TABLE categories (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    name TEXT,
    sort_order INTEGER
);

CREATE TABLE game_info (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    name TEXT,
    description TEXT,
    start_datetime TEXT,
    end_datetime TEXT
);

CREATE TABLE rule_actions (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    action_type TEXT,
    entity_table_name TEXT,
    points INTEGER,
    max_count INTEGER
);

CREATE TABLE player_progress (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    player_oid TEXT,
    achievement_oid TEXT,
    points INTEGER,
    completed_at TEXT
);

CREATE TABLE player (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    ident TEXT,
    display_name TEXT,
    points INTEGER,
    rank INTEGER
);

CREATE TABLE player_actions (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    oid TEXT,
    player_oid TEXT,
    rule_action_oid TEXT,
    entity_record_oid TEXT,
    created_at TEXT
);
