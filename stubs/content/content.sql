-- Sample content of the GalteNia server replacement (stubs/server): the server runs this file into a
-- fresh SQLite database (databases/<galtenia_database_name>.sqlite in the content it serves), next to
-- the files in media/ and loc_img/. Paths below are relative to the app data dir. Dates are Unix
-- seconds; events and the campaign are placed around the time the server starts.

-- The schema of DBHandler.validateStructure, the user's own tables included (empty).
CREATE TABLE IF NOT EXISTS location(id TEXT, caption TEXT, featured_location TEXT, longitude TEXT, latitude TEXT, sub_heading TEXT, pub_date TEXT, desc TEXT, bus_stop TEXT, web_view TEXT, favorite TEXT, app_id TEXT, status_id TEXT, sb_key TEXT, sb_timestamp TEXT, PRIMARY KEY(id));
CREATE TABLE IF NOT EXISTS location_image (id TEXT, location TEXT, source TEXT, sb_key TEXT, sb_timestamp TEXT, PRIMARY KEY(id));
CREATE TABLE IF NOT EXISTS comment (author TEXT, comment TEXT, created_date TEXT, id TEXT, location TEXT, published TEXT, sb_key TEXT, sb_timestamp TEXT, PRIMARY KEY(id));
CREATE TABLE IF NOT EXISTS location_theme (caption TEXT, icon TEXT, id TEXT, picture TEXT, sb_key TEXT, sb_timestamp TEXT, theme_description TEXT , PRIMARY KEY (id));
CREATE TABLE IF NOT EXISTS setting (id TEXT, sb_key TEXT, sb_timestamp TEXT, setting TEXT, value TEXT, PRIMARY KEY (id));
CREATE TABLE IF NOT EXISTS theme_location (id TEXT, location_id TEXT, sb_key TEXT, sb_timestamp TEXT, theme_id TEXT, PRIMARY KEY (id));
CREATE TABLE IF NOT EXISTS waypoint (color TEXT, desc TEXT, gpx TEXT, header TEXT,  id TEXT, latitude TEXT, location_id TEXT, longitude TEXT, sb_key TEXT, sb_timestamp TEXT, waypoint_type_id TEXT, PRIMARY KEY (id));
CREATE TABLE IF NOT EXISTS Waypoint_type (caption TEXT, icon TEXT, id TEXT, sb_key TEXT, sb_timestamp TEXT, PRIMARY KEY (id));
CREATE TABLE IF NOT EXISTS translations (translation_item TEXT, language_id TEXT, sb_key TEXT, sb_timestamp TEXT, contents TEXT, PRIMARY KEY (translation_item, language_id));
CREATE TABLE IF NOT EXISTS youtube (clip_url TEXT, date TEXT, description_text TEXT, feed_name TEXT, sb_key TEXT PRIMARY KEY, sb_timestamp TEXT, thumbnail_path TEXT, title TEXT);
CREATE TABLE IF NOT EXISTS link_category (id INTEGER, name TEXT, sb_key TEXT PRIMARY KEY, sb_timestamp TEXT, type TEXT);
CREATE TABLE IF NOT EXISTS link (id INTEGER, caption TEXT, android_link TEXT, android_market TEXT, iphone_link TEXT, iphone_store TEXT, link_category_id INTEGER, image_path TEXT, sb_key TEXT PRIMARY KEY, sb_timestamp TEXT);
CREATE TABLE IF NOT EXISTS splash (id TEXT, file_name TEXT, from_time INTEGER, to_time INTEGER,sb_key TEXT PRIMARY KEY, sb_timestamp TEXT);
CREATE TABLE IF NOT EXISTS push_notification (id TEXT, sb_key TEXT, sb_timestamp TEXT, push_message TEXT, start_time TEXT, status TEXT, title TEXT, PRIMARY KEY (id));
CREATE TABLE IF NOT EXISTS event (id TEXT, sb_key TEXT, sb_timestamp TEXT, caption TEXT, longitude TEXT, latitude TEXT, sub_heading TEXT, pub_date TEXT, desc TEXT, event_from TEXT, event_to TEXT, active_from TEXT, active_to TEXT, icon TEXT, location_id TEXT, PRIMARY KEY(id));
CREATE TABLE IF NOT EXISTS event_image (id TEXT, sb_key TEXT, sb_timestamp TEXT, location_id TEXT, source TEXT, PRIMARY KEY(id));
CREATE TABLE IF NOT EXISTS address (id TEXT, sb_key TEXT, sb_timestamp TEXT, campaign_id TEXT, city TEXT, code TEXT, latitude TEXT, longitude TEXT, street TEXT, PRIMARY KEY(id));
CREATE TABLE IF NOT EXISTS app (id TEXT, sb_key TEXT, sb_timestamp TEXT, center_lat TEXT, center_long TEXT, lat1 TEXT, lat2 TEXT, long1 TEXT, long2 TEXT, name TEXT, splash_id TEXT, timeout TEXT, visible_time TEXT, zoom TEXT, PRIMARY KEY(id));
CREATE TABLE IF NOT EXISTS campaign (id TEXT, sb_key TEXT, sb_timestamp TEXT, app_id TEXT, campaign_from TEXT, campaign_to TEXT, icon TEXT, icon_type_id TEXT, list_count TEXT, name TEXT, show_on_map TEXT, status_id TEXT, PRIMARY KEY(id));
CREATE TABLE IF NOT EXISTS campaign_image (id TEXT, sb_key TEXT, sb_timestamp TEXT, campaign_id TEXT, device TEXT, source TEXT, PRIMARY KEY(id));
CREATE TABLE IF NOT EXISTS campaign_logo (id TEXT, sb_key TEXT, sb_timestamp TEXT, campaign_id TEXT, format TEXT, source TEXT, PRIMARY KEY(id));
CREATE TABLE IF NOT EXISTS status (id TEXT, sb_key TEXT, sb_timestamp TEXT, name TEXT, PRIMARY KEY(id));
CREATE TABLE IF NOT EXISTS My_comments (author TEXT, comment TEXT, created_date  TEXT, location TEXT, published TEXT);
CREATE TABLE IF NOT EXISTS favorites (location_id TEXT, PRIMARY KEY (location_id));
CREATE TABLE IF NOT EXISTS My_tracks (id INTEGER PRIMARY KEY AUTOINCREMENT, caption TEXT, endLat TEXT, endLong TEXT, gpx TEXT, startLat TEXT, startLong TEXT, timeTaken TEXT, length TEXT);
CREATE TABLE IF NOT EXISTS my_locations (id INTEGER PRIMARY KEY AUTOINCREMENT, caption TEXT, latitude TEXT, longitude TEXT);

INSERT INTO status (id, name) VALUES ('1', 'active');

-- Regions: LocatorTabHost starts on app 4; AppInAppView chooses between them.
INSERT INTO app (id, name, center_lat, center_long, lat1, lat2, long1, long2, splash_id, timeout, visible_time, zoom) VALUES
  ('4', 'Lund', '55.7047', '13.1934', '55.690', '55.720', '13.170', '13.220', '1', '30', '2', '15'),
  ('5', 'Dalby', '55.6656', '13.3481', '55.655', '55.675', '13.330', '13.365', '1', '30', '2', '15');

INSERT INTO splash (id, file_name, from_time, to_time, sb_key) VALUES ('1', 'media/splash.png', 0, 0, 'sp1');

INSERT INTO location_theme (id, caption, icon, picture, theme_description) VALUES
  ('1', 'History', 'media/theme_history.png', 'media/theme_history_picture.png', '<h2>History</h2><p>A thousand years of Lund: the cathedral, the old square and the museum.</p>'),
  ('2', 'Nature', 'media/theme_nature.png', 'media/theme_nature_picture.png', '<h2>Nature</h2><p>Green places in and around the city.</p>');

-- One location of each featured type (location_point_0 .. _4); type 1 is the featured list.
INSERT INTO location (id, caption, featured_location, latitude, longitude, sub_heading, pub_date, desc, bus_stop, web_view, favorite, app_id, status_id) VALUES
  ('1', 'Lund Cathedral', '1', '55.7047', '13.1934', 'Romanesque cathedral', '1700000000', 'Consecrated in 1145, with an astronomical clock that plays twice a day.', 'Lund Domkyrkan', 'http://www.lund.se/', '0', '4', '1'),
  ('2', 'Kulturen', '0', '55.7030', '13.1960', 'Open-air museum', '1700000000', 'Houses and gardens from many centuries.', 'Lund Kulturen', '', '0', '4', '1'),
  ('3', 'Botanical Garden', '2', '55.7010', '13.2030', 'Park and greenhouses', '1700000000', 'Eight hectares of plants from all over the world.', 'Lund Botaniska', '', '0', '4', '1'),
  ('4', 'Stortorget', '3', '55.7039', '13.1912', 'The main square', '1700000000', 'Market square with the old town hall.', 'Lund Stortorget', '', '0', '4', '1'),
  ('5', 'Lund Central Station', '4', '55.7055', '13.1866', 'Trains and buses', '1700000000', 'Trains to Malmö, Copenhagen and Stockholm.', 'Lund C', '', '0', '4', '1'),
  ('6', 'Dalby Church', '1', '55.6656', '13.3481', 'The oldest stone church', '1700000000', 'Built around 1060.', 'Dalby Torget', '', '0', '5', '1');

INSERT INTO location_image (id, location, source) VALUES
  ('1', '1', 'loc_img/cathedral.png'), ('2', '1', 'loc_img/square.png'), ('3', '2', 'loc_img/museum.png'),
  ('4', '3', 'loc_img/garden.png'), ('5', '4', 'loc_img/square.png'), ('6', '5', 'loc_img/station.png'),
  ('7', '6', 'loc_img/cathedral.png');

INSERT INTO theme_location (id, location_id, theme_id) VALUES
  ('1', '1', '1'), ('2', '2', '1'), ('3', '4', '1'), ('4', '3', '2'), ('5', '5', '2'), ('6', '6', '1');

INSERT INTO translations (translation_item, language_id, contents) VALUES
  ('Lund Cathedral', 'sv', 'Lunds domkyrka'),
  ('Botanical Garden', 'sv', 'Botaniska trädgården'),
  ('History', 'sv', 'Historia'),
  ('Nature', 'sv', 'Natur'),
  ('info_text', 'xx', '<h2>Lund</h2><p>A city guide to Lund: places, events, walks and messages from the city.</p>');

-- Events: two in the coming week, one later, one over.
INSERT INTO event (id, caption, latitude, longitude, sub_heading, pub_date, desc, event_from, event_to, active_from, active_to, icon, location_id) VALUES
  ('1', 'Organ concert', '0', '0', 'In the cathedral', strftime('%s', 'now'), 'Music for organ and choir.', strftime('%s', 'now', '+1 day'), strftime('%s', 'now', '+1 day', '+2 hours'), strftime('%s', 'now', '-7 days'), strftime('%s', 'now', '+30 days'), 'media/event.png', '1'),
  ('2', 'Guided garden walk', '55.7012', '13.2025', 'Meet at the gate', strftime('%s', 'now'), 'An hour among the greenhouses.', strftime('%s', 'now', '+3 days'), strftime('%s', 'now', '+3 days', '+1 hour'), strftime('%s', 'now', '-7 days'), strftime('%s', 'now', '+30 days'), 'media/event.png', '3'),
  ('3', 'Christmas market', '0', '0', 'On the square', strftime('%s', 'now'), 'Stalls, music and mulled wine.', strftime('%s', 'now', '+10 days'), strftime('%s', 'now', '+12 days'), strftime('%s', 'now', '-7 days'), strftime('%s', 'now', '+30 days'), 'media/event.png', '4'),
  ('4', 'Spring fair', '0', '0', 'On the square', strftime('%s', 'now', '-30 days'), 'Over.', strftime('%s', 'now', '-20 days'), strftime('%s', 'now', '-19 days'), strftime('%s', 'now', '-30 days'), strftime('%s', 'now', '+30 days'), 'media/event.png', '4');

INSERT INTO event_image (id, location_id, source) VALUES ('1', '1', 'media/event.png'), ('2', '2', 'loc_img/garden.png');

INSERT INTO Waypoint_type (id, caption, icon) VALUES ('1', 'Bench', 'media/waypoint_bench.png'), ('2', 'View', 'media/waypoint_view.png');

INSERT INTO waypoint (id, header, desc, latitude, longitude, location_id, waypoint_type_id, gpx, color) VALUES
  ('1', 'Bench by the cathedral', 'A quiet place in Lundagård.', '55.7050', '13.1940', '1', '1', '', ''),
  ('2', 'Greenhouse view', 'The palm house seen from the pond.', '55.7008', '13.2040', '3', '2', '', ''),
  ('3', 'City walk', 'From the station to the Botanical Garden.', '55.7055', '13.1866', '4', '2', 'media/city_walk.gpx', 'FF0000');

INSERT INTO comment (id, location, author, comment, created_date, published) VALUES
  ('1', '1', 'Eva', 'Come at noon for the clock.', '1700000000', '1'),
  ('2', '1', 'Olof', 'Waiting for review.', '1700000100', '0');

INSERT INTO setting (id, setting, value) VALUES
  ('1', 'planner_url', 'http://planner.example/?from={Start_Lat},{Start_Long}&to={Dest_Lat},{Dest_Long}&name={Dest_Name}'),
  ('2', 'info2', 'media/info2.html'),
  ('3', 'info_text_id', 'info_text'),
  ('4', 'link_list_background', 'media/background.png'),
  ('5', 'spinner_background', 'media/background.png'),
  ('6', 'list_background', 'media/background.png'),
  ('7', 'detail_background', 'media/background.png'),
  ('8', 'email_text', '{TITLE}: {DESC} ({LAT}, {LONG})'),
  ('9', 'facebook_text', '{TITLE}: {DESC}'),
  ('10', 'twitter_text', '{TITLE} ({LAT}, {LONG})');

INSERT INTO youtube (sb_key, clip_url, date, description_text, feed_name, thumbnail_path, title) VALUES
  ('yt1', 'http://www.youtube.com/watch?v=lund0001', '2024-05-01', 'The astronomical clock playing at noon.', 'lund', 'media/youtube_thumb.png', 'The cathedral clock'),
  ('yt2', 'http://www.youtube.com/watch?v=lund0002', '2024-06-12', 'A summer walk through the city.', 'lund', 'media/youtube_thumb.png', 'Summer in Lund');

INSERT INTO link_category (sb_key, id, name, type) VALUES ('lc1', 1, 'Web', 'web'), ('lc2', 2, 'Apps', 'market');

INSERT INTO link (sb_key, id, caption, android_link, android_market, link_category_id, image_path) VALUES
  ('l1', 1, 'City of Lund', 'http://www.lund.se/', '', 1, 'media/link.png'),
  ('l2', 2, 'Lund University', 'http://www.lu.se/', '', 1, 'media/link.png'),
  ('l3', 3, 'Bus tickets', 'se.skanetrafiken.washington', 'market://details?id=se.skanetrafiken.washington', 2, 'media/link.png');

INSERT INTO push_notification (id, title, push_message, start_time, status) VALUES
  ('1', 'Welcome', 'Welcome to the Lund city guide.', '2024-05-01 10:00', '1'),
  ('2', 'Christmas market', 'The Christmas market opens on Stortorget.', '2024-11-28 09:00', '1');

-- The current campaign with its addresses, logo and image.
INSERT INTO campaign (id, app_id, campaign_from, campaign_to, icon, icon_type_id, list_count, name, show_on_map, status_id) VALUES
  ('1', '4', strftime('%s', 'now', '-1 day'), strftime('%s', 'now', '+30 days'), 'media/campaign_icon.png', '3', '2', 'Autumn coffee', '1', '1');
INSERT INTO campaign_image (id, campaign_id, device, source) VALUES ('1', '1', 'android', 'media/campaign_image.png');
INSERT INTO campaign_logo (id, campaign_id, format, source) VALUES ('1', '1', 'android', 'media/campaign_logo.png');
INSERT INTO address (id, campaign_id, street, code, city, latitude, longitude) VALUES
  ('1', '1', 'Stortorget 1', '222 23', 'Lund', '55.7040', '13.1915'),
  ('2', '1', 'Bantorget 2', '222 29', 'Lund', '55.7050', '13.1880');
