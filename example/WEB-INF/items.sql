CREATE TABLE IF NOT EXISTS items(id INT PRIMARY KEY, name VARCHAR(40), stock INT);
MERGE INTO items KEY(id) VALUES (1, 'Teapot', 4), (2, 'Salt & Pepper', 12), (3, '<b>Bold</b> mug', 0), (4, 'Kettle', NULL);
