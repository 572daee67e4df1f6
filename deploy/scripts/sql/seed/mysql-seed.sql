-- Rows of a new MySQL / MariaDB database; common-seed.sql follows.

INSERT INTO db_version (version) VALUES (1);
