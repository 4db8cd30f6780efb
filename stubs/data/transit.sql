-- Stand-in data for the transit agency behind the app's web API (https://api.example), which
-- can't be had: a small invented network in the Salt Lake valley. standin.api.TransitApiServer
-- loads this file, answers the API from it and builds from it the gtfs.sqlite it serves.
-- Direction 0 (outbound) runs in the order of route_stop and shape_point; direction 1 (inbound)
-- runs the same stops and shape backwards.

CREATE TABLE info(database_version INTEGER);
INSERT INTO info VALUES (1);

-- Same columns as the stops table of gtfs.sqlite; number is the code riders type in.
CREATE TABLE stop(id TEXT PRIMARY KEY, number TEXT, name TEXT, latitude REAL, longitude REAL);
INSERT INTO stop VALUES
    ('101', '20101', 'Harbor Street Station', 40.7750, -111.8905),
    ('102', '20102', 'Lantern Square', 40.7420, -111.8912),
    ('103', '20103', 'Central Transfer', 40.7050, -111.8900),
    ('104', '20104', 'Willow Park', 40.6650, -111.8885),
    ('105', '20105', 'Quarry Road', 40.6200, -111.8930),
    ('106', '20106', 'South Meadows Terminal', 40.5650, -111.8950),
    ('107', '20107', 'Redwood Fields', 40.7060, -111.9850),
    ('108', '20108', 'Granary Lane', 40.7055, -111.9500),
    ('109', '20109', 'Millrace Avenue', 40.7048, -111.9180),
    ('110', '20110', 'Orchard Hill', 40.7040, -111.8620),
    ('111', '20111', 'Aspen Heights', 40.7035, -111.8300),
    ('112', '20112', 'Bramble Creek', 40.6700, -111.8550),
    ('113', '20113', 'Sego Lily Court', 40.6900, -111.8400),
    ('114', '20114', 'Cottonwood Bench', 40.7300, -111.8350),
    ('115', '20115', 'Summit View Station', 40.7600, -111.8300);

CREATE TABLE route(id TEXT, number TEXT PRIMARY KEY, name TEXT, outbound TEXT, inbound TEXT);
INSERT INTO route VALUES
    ('R4', '4', 'Canyon Line', 'Southbound', 'Northbound'),
    ('R17', '17', 'Valley Crosstown', 'Eastbound', 'Westbound'),
    ('R29', '29', 'Foothill Connector', 'Northbound', 'Southbound');

-- minutes: running time from the route's first stop.
CREATE TABLE route_stop(route TEXT, seq INTEGER, stop_id TEXT, minutes INTEGER);
INSERT INTO route_stop VALUES
    ('4', 1, '101', 0), ('4', 2, '102', 6), ('4', 3, '103', 12),
    ('4', 4, '104', 19), ('4', 5, '105', 27), ('4', 6, '106', 36),
    ('17', 1, '107', 0), ('17', 2, '108', 5), ('17', 3, '109', 10),
    ('17', 4, '103', 15), ('17', 5, '110', 20), ('17', 6, '111', 26),
    ('29', 1, '104', 0), ('29', 2, '112', 5), ('29', 3, '113', 10),
    ('29', 4, '114', 16), ('29', 5, '115', 22);

CREATE TABLE shape_point(route TEXT, seq INTEGER, latitude REAL, longitude REAL);
INSERT INTO shape_point VALUES
    ('4', 1, 40.7750, -111.8905), ('4', 2, 40.7600, -111.8905), ('4', 3, 40.7420, -111.8912),
    ('4', 4, 40.7230, -111.8912), ('4', 5, 40.7050, -111.8900), ('4', 6, 40.6850, -111.8890),
    ('4', 7, 40.6650, -111.8885), ('4', 8, 40.6420, -111.8885), ('4', 9, 40.6350, -111.8930),
    ('4', 10, 40.6200, -111.8930), ('4', 11, 40.5900, -111.8940), ('4', 12, 40.5650, -111.8950),
    ('17', 1, 40.7060, -111.9850), ('17', 2, 40.7060, -111.9680), ('17', 3, 40.7055, -111.9500),
    ('17', 4, 40.7048, -111.9180), ('17', 5, 40.7050, -111.8900), ('17', 6, 40.7045, -111.8750),
    ('17', 7, 40.7040, -111.8620), ('17', 8, 40.7035, -111.8300),
    ('29', 1, 40.6650, -111.8885), ('29', 2, 40.6660, -111.8700), ('29', 3, 40.6700, -111.8550),
    ('29', 4, 40.6800, -111.8550), ('29', 5, 40.6900, -111.8400), ('29', 6, 40.7100, -111.8400),
    ('29', 7, 40.7300, -111.8350), ('29', 8, 40.7450, -111.8350), ('29', 9, 40.7600, -111.8300);

-- A service runs both directions on its days, departing each terminal from first to last
-- every headway minutes; times past midnight are written as 24:xx.
CREATE TABLE service(id INTEGER PRIMARY KEY, route TEXT, sunday INTEGER, monday INTEGER,
    tuesday INTEGER, wednesday INTEGER, thursday INTEGER, friday INTEGER, saturday INTEGER,
    first TEXT, last TEXT, headway INTEGER);
INSERT INTO service VALUES
    (1, '4', 0, 1, 1, 1, 1, 1, 0, '05:00', '24:00', 20),
    (2, '4', 0, 0, 0, 0, 0, 0, 1, '05:00', '24:00', 30),
    (3, '4', 1, 0, 0, 0, 0, 0, 0, '05:00', '24:00', 60),
    (4, '17', 0, 1, 1, 1, 1, 1, 0, '05:00', '24:00', 30),
    (5, '17', 1, 0, 0, 0, 0, 0, 1, '05:00', '24:00', 60),
    (6, '29', 1, 1, 1, 1, 1, 1, 1, '05:00', '24:00', 30);

-- departure: minutes after midnight at the first stop of the trip's direction.
CREATE TABLE trip(id INTEGER PRIMARY KEY, service INTEGER, direction INTEGER, departure INTEGER);
WITH RECURSIVE t(service, direction, k, departure, last, headway) AS (
    SELECT s.id, d.direction, 0,
           substr(s.first, 1, 2) * 60 + substr(s.first, 4, 2),
           substr(s.last, 1, 2) * 60 + substr(s.last, 4, 2), s.headway
    FROM service s, (SELECT 0 AS direction UNION ALL SELECT 1) d
    UNION ALL
    SELECT service, direction, k + 1, departure + headway, last, headway
    FROM t WHERE departure + headway <= last)
INSERT INTO trip SELECT service * 1000 + direction * 500 + k, service, direction, departure FROM t;

-- Vehicles shuttle back and forth along their route, spread evenly over its round trip.
CREATE TABLE vehicle(number TEXT PRIMARY KEY, route TEXT);
INSERT INTO vehicle VALUES
    ('4101', '4'), ('4102', '4'), ('4103', '4'),
    ('1701', '17'), ('1702', '17'),
    ('2901', '29'), ('2902', '29');

-- date_time in UTC.
CREATE TABLE message(date_time TEXT, text TEXT);
INSERT INTO message VALUES
    ('2025-03-03 14:00:00', 'Route 17 runs every 30 minutes on weekdays and every hour on weekends.'),
    ('2025-04-10 07:15:00', 'The Quarry Road stop on route 4 has moved to the north side of the plaza.'),
    ('2025-05-20 18:30:00', 'Route 29 now runs every day, with trips every 30 minutes from 5 am to midnight.');
