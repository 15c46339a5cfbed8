-- The example's table; a bigserial id gives the sequence note_id_seq that the kernel's
-- PostgreSQL dialect takes ids from.
CREATE TABLE IF NOT EXISTS note (id bigserial PRIMARY KEY, text varchar(200));
