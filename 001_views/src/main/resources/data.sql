INSERT INTO manufacturer (name, version) VALUES ('Dell', 0), ('Samsung', 0), ('LG', 0), ('ASUS', 0);
INSERT INTO customer (name, version) VALUES ('Ivan Petrov', 0), ('Anna Smirnova', 0), ('Oleg Ivanov', 0);
